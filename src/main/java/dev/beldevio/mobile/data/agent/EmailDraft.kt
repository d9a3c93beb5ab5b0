/*
 * Turns to, subject and text into an email draft opened in a mail app through ACTION_SENDTO with a
 * mailto: URI, and never sends it. planEmail validates the three arguments and yields the address,
 * subject, body and a preview. askDetail and run both call it with the same arguments, so the
 * confirmation text describes exactly what run fills in. A Bad plan produces a prompt in askDetail
 * and a failure in run.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.content.Intent
import android.net.Uri
import dev.beldevio.mobile.agent.EmailPlan
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.planEmail
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.str
import kotlinx.serialization.json.JsonObject

/**
 * 填一封邮件草稿（CONFIRM）。
 *
 * 用 ACTION_SENDTO mailto:<to> 交给邮件客户端，只填不发，发送由用户自己按。
 */
class EmailDraft(private val context: Context) : LocalTool {
    override val name = "email_draft"
    override val title = "填一封邮件草稿"
    override val description =
        "打开邮件 App 的写信页，把收件地址、主题、正文填好，**不会自动发出去**。to 要一个邮件地址（比如 zhangsan@example.com，姓名转地址这一版做不到），subject 可省，text 放正文原话，一次最多 4000 字。用户说「给 …@… 写封邮件说…」时用；会先问用户点不点头。"
    override val policy = ToolPolicy.CONFIRM

    override fun params() = props(
        "to" to stringProp("收件人的邮件地址，比如 zhangsan@example.com"),
        "subject" to stringProp("邮件主题，一句话，可省略"),
        "text" to stringProp("邮件正文：信里那段原话，不要带「以下是」这种开场白"),
    )

    /**
     * Even unusable arguments produce a prompt string, which carries the parser's hint instead of
     * a draft summary.
     */
    override fun askDetail(args: JsonObject): String = when (val plan = planEmail(
        args.str("to"), args.str("subject"), args.str("text"),
    )) {
        is EmailPlan.Ok -> {
            // An empty subject is stated outright in the prompt, so the user knows the draft will
            // have no subject.
            val subj = if (plan.subject.isEmpty()) "（没填主题）" else "主题「${plan.subject}」"
            "给 ${plan.to} 填一封邮件草稿：$subj，正文「${plan.preview}」（共 ${plan.body.length} 个字）。不会自动发出去。"
        }
        is EmailPlan.Bad -> "我要填一封邮件草稿，但参数还不成话（${plan.hint}）"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val plan = planEmail(args.str("to"), args.str("subject"), args.str("text"))
        if (plan is EmailPlan.Bad) return ToolResult.Failed(plan.hint)
        val ok = plan as EmailPlan.Ok
        // ACTION_SENDTO with a mailto: URI targets apps that handle mailto, and the recipient
        // travels in the URI rather than in an extra.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${ok.to}")).apply {
            // The subject extra is added only when non-empty, so the mail app is left with its own
            // blank subject field.
            if (ok.subject.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, ok.subject)
            putExtra(Intent.EXTRA_TEXT, ok.body)
        }
        // The summary records the recipient and the body length, plus a note that the user still
        // has to press send.
        return handedOff(
            context, intent,
            "邮件 App", "给 ${ok.to} 的邮件草稿（${ok.body.length} 个字）",
            "邮件还没有发出去：写信页上只是填好了收件人与正文，要用户自己按发送键。",
        )
    }
}
