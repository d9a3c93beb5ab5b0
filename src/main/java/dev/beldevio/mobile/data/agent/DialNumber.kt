/*
 * Validates a phone number with planPhone and hands it to the system dialer through an ACTION_DIAL
 * intent with a tel: URI, so the number is only filled in and the user must press call. askDetail
 * builds the confirmation text shown before run, and run parses the argument again itself rather
 * than relying on that earlier prompt.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.content.Intent
import android.net.Uri
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.PhoneParse
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.planPhone
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.str
import kotlinx.serialization.json.JsonObject

/**
 * 拨号（CONFIRM）：把号码填进系统拨号盘，**不自动拨出**。
 *
 * 只收一串号码，用的是 ACTION_DIAL，真正按拨出键由用户自己来。
 */
class DialNumber(private val context: Context) : LocalTool {
    override val name = "dial_number"
    override val title = "打开拨号盘"
    override val description = "把一串号码填进系统拨号盘，不会自动拨出去（拨号权限这一版没接，也不该接）。number 只能是一串号码：姓名转号码要通讯录权限，这一版做不到，号码得用户报上来，或者用 clipboard_read / web_fetch 从他那句话之外拿到。会先问用户点不点头。"
    override val policy = ToolPolicy.CONFIRM

    override fun params() = props("number" to stringProp("一串号码，比如 13800138000 或 +86 138 0013 8000"))

    override fun askDetail(args: JsonObject): String {
        val raw = args.str("number") ?: return "没给号码"
        // If planPhone does not return Ok, the raw argument is shown as given, so the user still
        // sees what would be dialled.
        val shown = (planPhone(raw) as? PhoneParse.Ok)?.value ?: raw
        return "打开拨号盘并填上 $shown（不会自动拨出去）"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val plan = planPhone(args.str("number"))
        // Bad input ends here with the parser's hint as the failure text, so no intent is built.
        if (plan is PhoneParse.Bad) return ToolResult.Failed(plan.hint)
        val number = (plan as PhoneParse.Ok).value
        // handedOff gets the intent, the app label, what was filled in, and a note for the model
        // that no call has been placed.
        return handedOff(
            context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")),
            "系统拨号盘", "号码 $number",
            "电话还没有拨出去：拨号盘上只是填好了这一串，要用户自己按拨出键。",
        )
    }
}
