/*
 * Provides a tool that opens the SMS app's compose screen with the recipient and body already
 * filled in, leaving sending to the user. askDetail and run both check the number and text through
 * planSms. An Ok plan yields the number, body and preview to use, and a Bad plan yields a hint.
 * askDetail turns the plan into the confirmation sentence. run turns it into an ACTION_SENDTO
 * intent passed to handedOff, or into a failed result.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.content.Intent
import android.net.Uri
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.SmsPlan
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.planSms
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import kotlinx.serialization.json.JsonObject

/**
 * 让短信 App 把草稿编辑页打开：收件号码 + 正文两格已填好，按不按发由用户——没有发送权限，
 * 所以这条路只走到这一步。
 *
 * 发的是 smsto: 的 ACTION_SENDTO，正文放在 sms_body 里。
 */
class SmsDraft(private val context: Context) : LocalTool {
    override val name = "sms_draft"
    override val title = "填一条短信草稿"
    override val policy = ToolPolicy.CONFIRM
    override val description =
        "打开系统短信 App 的编辑页，把收件号码与正文填好，**不会自动发出去**（发送权限这一版没接，也不该接）。" +
        "number 只能是一串号码（姓名转号码先用 contact_find），text 放要发的原话，一次最多 4000 字。" +
        "用户说「给 138… 发条短信说我晚点到」时用；会先问用户点不点头。"

    override fun params(): JsonObject = props(
        "number" to stringProp("收件人的一串号码，比如 13800138000"),
        "text" to stringProp("短信正文：要发出去的那段原话，不要带「以下是」这种开场白"),
    )

    override fun askDetail(args: JsonObject): String {
        return when (val plan = planSms(args.str("number"), args.str("text"))) {
            is SmsPlan.Ok -> "给 ${plan.number} 填一条短信草稿：「${plan.preview}」（共 ${plan.body.length} 个字）。" +
                "不会自动发出去，发送键留给你按。"
            else -> "我要填一条短信草稿，但参数还不成话（${(plan as SmsPlan.Bad).hint}）"
        }
    }

    override suspend fun run(args: JsonObject): ToolResult {
        return when (val plan = planSms(args.str("number"), args.str("text"))) {
            is SmsPlan.Bad -> ToolResult.Failed(plan.hint)
            is SmsPlan.Ok -> {
                // The number goes straight into the smsto: URI, for example smsto:13800138000,
                // which names the recipient. The body travels separately in the sms_body extra and
                // is never part of the URI.
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${plan.number}"))
                    .putExtra("sms_body", plan.body)
                // The last argument tells handedOff what to report back: the draft is filled in
                // but not sent, so the reply must not claim the message went out.
                handedOff(
                    context,
                    intent,
                    "短信 App",
                    "给 ${plan.number} 的短信草稿（${plan.body.length} 个字）",
                    "短信还没有发出去：编辑页上只是填好了号码与正文，要用户自己按发送键。",
                )
            }
        }
    }
}
