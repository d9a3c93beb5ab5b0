/*
 * Implements the files_edit tool, which replaces an existing file in the app's artifacts directory
 * with complete new content and never creates a file. run checks the name and content through
 * writeCheck and passes the bytes to ArtifactSaver.overwrite. It then maps each outcome to a
 * ToolResult whose text tells the model what to say next.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context

import dev.beldevio.mobile.agent.ArtifactNote
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.WriteCheck
import dev.beldevio.mobile.agent.artifactMissLine
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.writeCheck
import dev.beldevio.mobile.data.store.ArtifactSaver

import java.io.File

import kotlinx.serialization.json.JsonObject

/**
 * 把产物区里一份已存在的文件**原地整份覆盖**成完整的新内容；找不到就照实失败，不新建。
 *
 * 策略 DIRECT：读写都发生在 App 自己的产物目录。
 */
class FilesEdit(private val context: Context) : LocalTool {
    override val name = "files_edit"
    override val title = "改一个生成过的文件"
    override val description =
        "把 App 产物区里一份**已存在**的文件原地覆盖成你给的完整新内容：名字不变，屏幕上文件卡更新。" +
            "用户说「把刚才那个网页改一下」「标题换成红色」时用。**先用 artifact_read 读回当前内容**，" +
            "再把完整新内容一次给全（上限 200000 字），不许凭记忆猜原文。" +
            "只覆盖已有文件、不新建（找不到就照实说，生成新的走 files_write）；碰不到用户授权的那个文件夹。" +
            "成功后回话只说改了什么，**不要把源码再贴进回话**。"
    override val policy = ToolPolicy.DIRECT

    override fun params(): JsonObject = props(
        "name" to stringProp("盘上真文件名，带扩展名，比如 page.html（与 artifact_read 读回的那份同名）"),
        "content" to stringProp("改完后的完整文件内容（HTML 就给整份文档），不是只给改动的那一段"),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        // A failed check returns at once with the reason from writeCheck. Only the checked name
        // and content in the Ok branch are used below.
        val looks = when (val v = writeCheck(args.str("name"), args.str("content"))) {
            is WriteCheck.Bad -> return ToolResult.Failed(v.reason)
            is WriteCheck.Ok -> v
        }
        val saver = ArtifactSaver(File(context.applicationContext.filesDir, "artifacts"))
        val saved = try {
            // toByteArray encodes as UTF-8. Any exception becomes a Failed result that names the
            // exception class and tells the model not to claim success.
            saver.overwrite(looks.name, looks.content.toByteArray())
        } catch (e: Exception) {
            return ToolResult.Failed(
                "写盘没成（${e.javaClass.simpleName}）：${e.message ?: "无详情"}。" +
                    "照实告诉用户这一步没做成，不要说文件已改好。",
            )
        }
        // A null from overwrite means no file has that name. The failure text is built from the
        // requested name and the names currently saved.
        if (saved == null) return ToolResult.Failed(artifactMissLine(looks.name, saver.savedNames()))
        return ToolResult.Done(
            "已更新「${saved.name}」（${saved.bytes} 字节），名字不变，屏幕上文件卡已是新版。" +
                "回话只说改了什么；**不要把文件内容再贴进回话**。",
            artifact = ArtifactNote(saved.name, saved.bytes),
        )
    }
}
