/*
 * Reads the first item of the primary clipboard as text for the agent and maps each outcome to a
 * ToolResult. A missing clipboard service gives Failed. An empty clip or blank text gives Done
 * with changed = false. An exception while reading gives Rejected. Otherwise it returns Done with a
 * length header followed by the text. The clipboard itself is never modified.
 */
package dev.beldevio.mobile.data.agent

import android.content.ClipboardManager
import android.content.Context

import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult

import kotlinx.serialization.json.JsonObject

/**
 * 读剪贴板。"我刚复制的那个 / 剪贴板里那串" 时用。
 *
 * DIRECT 策略：**只读**，不删不改，读完原样在剪贴板上。
 *
 * 两个坑：
 *   1. 系统只让**前台** App 读剪贴板，读不到时会抛异常。
 *      我们接住它，说人话让用户去 App 里说一次。
 *   2. 剪贴板里可能不是文字（图片、文件），取出来是空的时候诚实地说出来。
 */
class ClipboardRead(private val context: Context) : LocalTool {
    override val name = "clipboard_read"
    override val title = "读剪贴板"
    override val description =
        "读剪贴板里当前那段文字。用户说「我刚复制的」「剪贴板里那串」时用。" +
            "只读，不会改他的剪贴板。"
    override val policy = ToolPolicy.DIRECT

    override suspend fun run(args: JsonObject): ToolResult {
        val cm = context.getSystemService(ClipboardManager::class.java)
            ?: return ToolResult.Failed("这台机器上没有剪贴板服务，读不到。")

        val clip = cm.primaryClip
        // A null clip and a clip with zero items are handled the same way; later only item 0 is
        // read, so any extra items are ignored.
        if (clip == null || clip.itemCount == 0) {
            return ToolResult.Done(
                "剪贴板现在是空的（他还没复制东西）。可以直接跟用户要那一段文字。",
                changed = false,
            )
        }

        // 不在前台时系统不让读，取文字会失败。捕住了说人话，让他自己去 App 里问。
        val item = clip.getItemAt(0)
        // coerceToText may return null, and orEmpty turns that into "", so the blank check below
        // covers it; any exception thrown here returns Rejected rather than Failed.
        val text = runCatching {
            item.coerceToText(context)?.toString().orEmpty()
        }.getOrElse {
            return ToolResult.Rejected(
                "这会儿读不到剪贴板：系统只允许正在前台的 App 读。" +
                    "让用户在 App 里再说一次这句话。",
            )
        }

        // 取不出文字（比如图片或文件）时如实告诉用户。
        if (text.isBlank()) {
            return ToolResult.Done(
                "剪贴板里不是能读出来的文字（可能是图片或文件）。",
                changed = false,
            )
        }

        return ToolResult.Done(
            buildString {
                // The count is text.length, which counts UTF-16 code units, so a single emoji
                // counts as 2.
                appendLine("剪贴板里的文字，${text.length} 个字：")
                append(text)
            },
            changed = false,
        )
    }
}
