/*
 * Reads the current screen through the accessibility service and returns it as a text ledger.
 * eyeOf settles whether the service can be used, and sceneOf takes one snapshot of the active
 * window. If full is not set and the package matches the last read, the reply is only a diff
 * against Screens.lastRead(); otherwise it is the full rendered ledger. Every successful read is
 * then recorded in Screens, so the diff check must run before that record overwrites it.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.boolProp
import dev.beldevio.mobile.agent.diffScreen
import dev.beldevio.mobile.agent.flag
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.renderScreen
import dev.beldevio.mobile.agent.screenPrivacyNote
import dev.beldevio.mobile.agent.screenReadDiffLedger
import dev.beldevio.mobile.agent.screenReadLedger
import dev.beldevio.mobile.feature.access.Screens
import kotlinx.serialization.json.JsonObject

internal class ScreenRead(private val context: Context) : LocalTool {
    override val name = "screen_read"
    override val title = "读这一屏"
    override val description =
        "读**当前屏幕上正在显示的东西**，念回来一份台账：一行一格，形状是" +
        "「类型|名称|viewId|状态|标记」，标记里 I=能点、E=能填、S=能滚、" +
        "D=现在是灰的、P=密码框（正文一个字都不念，只留位置）。" +
        "用户说「这一屏写的什么」「这个按钮为什么点不动」「看看微信现在停在哪儿」" +
        "时用；**要操作别的 App 之前必须先叫这一只**——读不到就点，等于蒙着眼替人按。" +
        "行号只对**刚念回来的那一份**有效：同一个 App 第二次读只回差量（变了的那几格，" +
        "不含行号），要动手就带 full=true 重念整份，或者拿屏幕上那两个字点名。" +
        "上限写死：深度 12 层、一次最多 300 行、每格正文 80 字，截了多少一定在开头说出来。" +
        "要的是系统「无障碍」那颗开关，不是会弹框的运行时权限：没开会把用户带到那一页，" +
        "**在他说开好了之前不要再调这一只手**。读不到活动窗口时照实说看不见，" +
        "**不要再调第二遍**。"

    override val policy = ToolPolicy.DIRECT

    override fun params(): JsonObject = props(
        "full" to boolProp("true = 别给差量，把整份台账重新念一遍（要动手之前、或者需要行号时）。默认 false"),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        // An Eye.Stop returns its own prepared result straight away. An Eye.Ready yields a
        // service, but sceneOf can still give null when no active window tree comes back, which
        // ends in Failed.
        val access = when (val eye = eyeOf(context, true, "看见屏幕上有什么")) {
            is Eye.Stop -> return eye.result
            is Eye.Ready -> sceneOf(eye.service)
        } ?: return ToolResult.Failed("这一屏读不到活动窗口（开关是开的，但系统这一刻没给树：多半是刚在换窗口，" +
            "或者那个 App 不让读）。照实说看不见，**不要再调这一只手第二遍**" +
            "——第二遍只是把同一次抓取再跑一遍，不会多告诉你任何事。")

        val full = args.flag("full")
        val sameAsBefore = !full && Screens.sameScreenAsLast(access.pkg)
        // Both Screens.sameScreenAsLast and Screens.lastRead() are read here, before rememberRead
        // replaces the stored read. Swapping that order would make the diff compare the new nodes
        // against themselves.
        val body =
            if (sameAsBefore) "还是那一屏，只说变化：\n" + diffScreen(Screens.lastRead(), access.nodes) +
                "\n（差量里没有行号；要动手请带 full=true 重念整份，或者拿屏幕上那两个字点名）"
            else renderScreen(access.rows, access.visited, access.app)
        // 不论哪一条路，念过的这一份都记下来
        Screens.rememberRead(access.pkg, access.nodes)

        val clickable = access.nodes.count { it.clickable }
        val editable = access.nodes.count { it.editable }
        // The counts are taken over nodes while the emptiness test uses rows, so a screen with no
        // rendered rows gets no orientation line at all.
        val orient =
            if (access.rows.isEmpty()) ""
            else "\n这一屏上 $clickable 格能点、$editable 格能填。" +
                "要动哪一格就说屏幕上那两个字或者行号；名字像的不止一个时我会把候选念给用户挑，不替他选。"

        // The ledger entry follows the same branch as the body: a diff gets the short diff entry,
        // and a full read records visited, row count and the two counts.
        val ledger =
            if (sameAsBefore) screenReadDiffLedger(access.app)
            else screenReadLedger(access.app, access.visited, access.rows.size, clickable, editable)
        return ToolResult.Done(body + screenPrivacyNote(access.nodes) + orient + budgetTail(), false, ledger)
    }
}
