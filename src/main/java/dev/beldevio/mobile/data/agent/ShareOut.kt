/*
 * Offers the agent a tool that hands a piece of text to the Android share sheet. askDetail and run
 * both pass the text through planShare. A Bad plan makes run fail with its hint. An Ok plan
 * supplies the text to send and a preview. run wraps an ACTION_SEND intent in a chooser and
 * returns whatever handedOff produces, so the tool reports only that the sheet was opened.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.content.Intent
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.SharePlan
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.planShare
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import kotlinx.serialization.json.JsonObject

/**
 * 把一段文字交给系统分享面板（ACTION_SEND），谁来接由用户选。
 * 到底发没发、发给了谁拿不回来，所以走 handedOff。
 *
 * 它与 `clipboard_write` 的分工写在 description 里：要"发出去"就先用它。
 */
class ShareOut(private val context: Context) : LocalTool {
    override val name = "share_out"
    override val title = "把这段发出去"
    override val policy = ToolPolicy.CONFIRM
    override val description =
        "打开系统分享面板，把一段文字交给用户挑的那个 App（微信、邮件、备忘录…）。" +
        "text 放要发出去的原文，一次最多 4000 字（超了会被拦下来，不截半截发走）。" +
        "选哪个 App、到底发不发都由用户点。只要结果出得去就先用它，别只会 clipboard_write。"

    override fun params(): JsonObject = props("text" to stringProp("要发出去的那段原文，一段完整的话，不要带「以下是」这种开场白"))

    override fun askDetail(args: JsonObject): String {
        val text = args.str("text") ?: return "没给内容"
        val plan = planShare(text)
        // When the plan is Bad, the preview falls back to the first 40 characters of the raw text,
        // so the confirmation line still shows something. The length always counts the raw text.
        val preview = (plan as? SharePlan.Ok)?.preview ?: text.take(40)
        return "把这段发给用户选的 App：「$preview」（共 ${text.length} 个字）"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        // planShare receives the possibly null argument as it is. Its Bad branch ends the call
        // before any intent is built.
        val plan = planShare(args.str("text"))
        return when (plan) {
            is SharePlan.Bad -> ToolResult.Failed(plan.hint)
            is SharePlan.Ok ->
                // 用 createChooser 让用户每次自己挑 App
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, plan.text)
                }.let { Intent.createChooser(it, "分享到") }.let {
                    handedOff(
                        context, it, "分享面板", "那段 ${plan.text.length} 个字的内容",
                        "面板只是打开了，选哪个 App、发不发都是用户那一下；内容一个字没改，长这样：「${plan.preview}」开头。",
                    )
                }
        }
    }
}
