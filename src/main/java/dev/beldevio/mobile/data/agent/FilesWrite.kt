/*
 * Turns a files_write call into a saved artifact. writeCheck vets the requested name and content
 * first, and the accepted plan goes to ArtifactSaver as UTF-8 bytes. The saver's returned name and
 * byte count then drive both the reply text and the ArtifactNote on the Done result. Nothing
 * touches disk when the check rejects the arguments.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.ArtifactNote
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.WriteCheck
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.writeCheck
import dev.beldevio.mobile.data.store.ArtifactSaver
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * 让助手**新建一个文件**，存进 App 自己的产物区（filesDir/artifacts）。
 *
 * 这个工具**只会新建**：所有落盘都走 [ArtifactSaver]，重名时盘上的名字会和请求的不同，
 * 回话里报盘上那个。写盘失败时如实回报，不让模型说文件已生成。
 */
class FilesWrite(private val context: Context) : LocalTool {
    override val name = "files_write"
    override val title = "生成一个文件"
    override val description =
        "把一段完整内容生成为一个**新文件**（HTML 网页、txt、md、csv、json、代码这些文本文件），" +
        "存进 App 自己的产物区，屏幕上会挂一张可预览、可导出的文件卡。用户说「输出一个 html」" +
        "「给我做个网页」「写成文件给我」时用。name 带扩展名（如 page.html）；content 是完整的" +
        "文件内容，一次给全，上限 200000 字。**只新建、不覆盖**：重名会自动加序号，最终名字以" +
        "回喂里那个为准。碰不到用户授权的那个文件夹（那一棵仍然只能读），也改不了之前生成过的" +
        "文件——要改就生成一份新的并说清。成功后回话只说生成了什么、文件叫什么，**不要把整份" +
        "源码再贴进回话**，文件卡已经把它交给用户了。"
    override val policy = ToolPolicy.DIRECT

    override fun params(): JsonObject = props(
        "name" to stringProp("文件名，带扩展名，比如 page.html、notes.txt、data.csv"),
        "content" to stringProp("完整的文件内容（HTML 就给整份文档，从 <!DOCTYPE html> 到 </html>），不要只给开头或片段"),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        // Missing arguments are passed on to writeCheck as they come. A Bad verdict returns its
        // reason before any directory or file is touched.
        val plan = when (val p = writeCheck(args.str("name"), args.str("content"))) {
            is WriteCheck.Bad -> return ToolResult.Failed(p.reason)
            is WriteCheck.Ok -> p
        }
        // filesDir is taken from the application context, so the target directory is the same
        // whichever Context was passed in.
        val saver = ArtifactSaver(File(context.applicationContext.filesDir, "artifacts"))
        val saved = try {
            // Size is counted in UTF-8 bytes, not characters, so saved.bytes can exceed the
            // content length. For example, ten Chinese characters encode to 30 bytes.
            saver.save(plan.name, plan.content.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            return ToolResult.Failed(
                "写盘没成（${e.javaClass.simpleName}）：${e.message ?: "无详情"}。" +
                    "照实告诉用户这一步没做成，不要说文件已生成。",
            )
        }

        // A different name from the saver means it picked another name on collision. The note
        // tells the model to report the on-disk name.
        val rename = if (saved.name != plan.name) {
            "（原名「${plan.name}」撞了已有文件，盘上这份叫「${saved.name}」，报后者。）"
        } else ""
        // The card is built from the saved name and size, not the requested ones, so it points at
        // the file that actually exists.
        return ToolResult.Done(
            content = "已生成「${saved.name}」（${saved.bytes} 字节），存在本机产物区，屏幕上已经挂出" +
                "文件卡，用户可以预览或导出。回话只说生成了什么、有什么内容，报这个文件名；" +
                "**不要把文件内容再贴进回话**。$rename",
            artifact = ArtifactNote(saved.name, saved.bytes),
        )
    }
}
