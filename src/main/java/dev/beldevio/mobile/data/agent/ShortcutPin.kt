/*
 * Exposes a tool that asks the launcher to pin an existing artifact file as a home-screen
 * shortcut, leaving the work to ArtifactShortcut.pin. The Outcome maps one to one. Requested
 * becomes a Done result worded by pinnedRequestLine. Blocked becomes a Failed result carrying its
 * reason.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.pinnedRequestLine
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import kotlinx.serialization.json.JsonObject

/**
 * 把产物区里一份已生成的网页或文本文件钉到桌面——由系统弹窗确认，之后点图标由浏览器直接打开、不显示 App 界面。
 * policy 为 DIRECT：确认交给系统弹窗。
 */
class ShortcutPin(private val context: Context) : LocalTool {
    override val name = "shortcut_pin"
    override val title = "添加到桌面"
    override val policy = ToolPolicy.DIRECT
    override val description =
        "把产物区里一份**已生成**的网页或文本文件（HTML 工作台最常用）固定到手机桌面：系统弹窗确认后桌面出现一颗图标，" +
        "点开由浏览器直接打开那份页面，App 不显示界面。用户说「做好帮我添加到桌面」「放到桌面上」时用。" +
        "name 用盘上真名（files_write 回喂里报的那个，可能带撞名序号）；只认已有文件，不新建。" +
        "同一份文件重复发起是更新那颗图标，不会攒一排；图标每次点开读的都是当前那份，改完即生效。" +
        "最终加没加上由用户在系统弹窗里决定，结果不会回传——回话只说「已发起添加，请在弹窗里点确认」，**不要说已添加到桌面**。"

    override fun params(): JsonObject =
        props("name" to stringProp("盘上真文件名，带扩展名，比如 workbench.html（files_write 回喂里报的那个）"))

    override suspend fun run(args: JsonObject): ToolResult =
        when (val outcome = ArtifactShortcut.pin(context, args.str("name").orEmpty())) {
            is ArtifactShortcut.Outcome.Requested -> ToolResult.Done(pinnedRequestLine(outcome.name))
            is ArtifactShortcut.Outcome.Blocked -> ToolResult.Failed(outcome.reason)
        }
}
