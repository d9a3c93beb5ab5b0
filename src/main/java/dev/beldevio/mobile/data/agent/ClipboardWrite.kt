/*
 * Places agent-supplied text on the primary clipboard as a plain-text clip and returns a short
 * receipt. run checks the text argument, gets the ClipboardManager, builds the clip with an
 * optional label, writes it, then summarizes the result. A missing text, a missing service and a
 * thrown write each return Failed, and none of them touch the clipboard. Only a successful write
 * returns Done.
 */
package dev.beldevio.mobile.data.agent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp

import kotlinx.serialization.json.JsonObject

/**
 * 写剪贴板。"帮我复制一份 / 放进剪贴板" 时用。
 *
 * DIRECT 策略：不删不改他的任何东西，只把一段文字放进剪贴板。
 * 但写进去之后剪贴板里原来那段就被顶掉了，没有"回滚"。
 */
class ClipboardWrite(private val context: Context) : LocalTool {
    override val name = "clipboard_write"
    override val title = "写进剪贴板"
    override val description =
        "把一段文字放进剪贴板，等于替他按一次复制，用户可以直接粘到微信、邮件、" +
            "浏览器地址栏里。**会顶掉剪贴板里原来的那一段**，所以只在用户确实要把这一段带走时用；"
    override val policy = ToolPolicy.DIRECT

    /**
     * Both properties are declared only as strings; run rejects a missing text itself and
     * substitutes a default for a missing label.
     */
    override fun params(): JsonObject = props(
        "text" to stringProp("要放进剪贴板的文字：就是要粘出去的那一段，别把解释话也写进去"),
        "label" to stringProp("这一段的名字，几个字（用户长按粘贴时看到的那行），可省略"),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        val text = args.str("text")
        if (text == null) {
            return ToolResult.Failed(
                "没写要放的文字（text）。把要让用户粘走的那一段原样给我，不要把解释写进去。",
            )
        }

        val cm = context.getSystemService(ClipboardManager::class.java)
            ?: return ToolResult.Failed("这台机器上没有剪贴板服务，放不进去。")

        // A missing label falls back to "BeldeVio"; an empty text string is still accepted and
        // written.
        val clip = ClipData.newPlainText(args.str("label") ?: "BeldeVio", text)

        // 和 ClipboardRead 一样：系统只让正在前台的 App 写。
        // 写失败就诚实说，让用户自己复制，比假装帮他放了强。
        runCatching { cm.setPrimaryClip(clip) }.onFailure { e ->
            return ToolResult.Failed(
                "这会儿写不了剪贴板（${e.javaClass.simpleName}，系统只让正在前台的 App 写）。" +
                    "把那一段文字直接发到回答里给用户，让他自己复制，并说一句没替他放进剪贴板。",
            )
        }

        // 回执不回显整段内容，只给前 60 个字的预览和总长度。
        val preview = text.replace("\\s+".toRegex(), " ").take(60)
        return ToolResult.Done(
            "已放进剪贴板：$preview${if (text.length > 60) "…（共 ${text.length} 个字）" else ""}。" +
                "剪贴板里原来那段已经被顶掉了。",
        )
    }
}
