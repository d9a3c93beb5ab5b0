/*
 * Exposes a read-only agent tool that fetches one web page and hands its readable text to the
 * model. run checks the url argument, builds an OkHttp GET with COMMON_HEADERS, checks
 * connectivity, then executes it through exec. Bodies judged to be HTML go through title
 * extraction, text conversion, block-page detection and publish-date lookup, while other text is
 * only trimmed. Every rejection returns ToolResult.Failed with advice for the agent.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.extractTitle
import dev.beldevio.mobile.agent.formatPageText
import dev.beldevio.mobile.agent.htmlToText
import dev.beldevio.mobile.agent.publishedAt
import dev.beldevio.mobile.agent.urlGuard
import dev.beldevio.mobile.agent.webPageBlocked
import dev.beldevio.mobile.agent.withBase
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * 读网页 —— 把一个网址抓下来、抽出正文，当文字给模型。
 *
 * 不执行 JS：普通文章页抽正文够用；纯 JS 渲染的页面（SPA）抽不出正文时返回错误，
 * 让 agent 换来源。
 */
class WebFetch(private val context: Context) : LocalTool {

    override val name = "web_fetch"
    override val title = "读网页"
    override val description =
        "抓一个网页、把正文抽成文字读给你（只读：不下载文件、不点任何东西、不执行脚本）。" +
        "不知道网址时先用 web_search 拿到链接，再用这一只读具体来源。http/https 都行，只收文字。"
    override val policy = ToolPolicy.DIRECT

    override fun params(): JsonObject = props(
        "url" to stringProp("要读哪个网页：完整的 http(s):// 地址"),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        val url = args.str("url")?.trim().orEmpty()
        if (url.isEmpty()) return ToolResult.Failed("没给网址。要读哪一页得有个 http(s):// 地址，不知道就先 web_search。")

        urlGuard(url)?.let { return ToolResult.Failed("这个网址不能读：$it") }

        // Request.Builder.url throws on a string OkHttp cannot parse as an http(s) URL;
        // runCatching turns that into null, so a bad address becomes a Failed result, not a crash.
        val request = runCatching {
            Request.Builder().url(withBase(url, webBase(context))).headers(COMMON_HEADERS).get().build()
        }.getOrNull() ?: return ToolResult.Failed("这个网址读不出是个页面：${url.take(60)}。检查一眼再试，或者先 web_search 拿链接。")

        offlineReason(context)?.let {
            return ToolResult.Failed("这条要联网才能读，但$it。照实告诉用户现在打不开这个页面。")
        }

        val out = exec(request)
        // When exec gives no error text, the HTTP status code is shown instead, so a 404 reads
        // "HTTP 404".
        if (!out.ok) return ToolResult.Failed("打不开：${out.error ?: "HTTP ${out.code}"}（${out.finalUrl}）")

        val ct = out.contentType.lowercase()
        // 明摆着是二进制（图片/PDF/Office 等）：不把字节灌进上下文，直接告诉模型读不了。
        if (ct.startsWith("image/") || ct.contains("octet-stream") || ct.contains("pdf")
            || ct.contains("word") || ct.contains("excel")) {
            return ToolResult.Failed("这个地址不是文字页面（${out.contentType.take(40)}），本机只读文字，不下载文件。要那种东西请把链接给用户，或切到抽屉的「远程」在电脑上打开。")
        }

        // Content-type sniffing can miss HTML, so the first 2000 characters are also checked
        // case-insensitively: a text/plain body starting with "<!DOCTYPE html>" is still parsed as
        // HTML.
        val isHtml = ct.contains("html") || ct.contains("xml") ||
            out.body.take(2000).let { it.contains("<html", true) || it.contains("<!doctype", true) }
        // 标题从原始 HTML 里取。
        val title = if (isHtml) extractTitle(out.body) else ""
        val text = if (isHtml) htmlToText(out.body) else out.body.trim()

        // An empty extraction is rejected before the block-page check.
        if (text.isBlank()) {
            return ToolResult.Failed("抓到了但提不出正文（${out.finalUrl}）：这页多半是纯 JS 渲染的，本机这一版没有浏览器渲染兜底。换一个有静态正文的来源，或者把这一步交给电脑。")
        }
        // 反爬墙信号页（人机验证挑战/封禁）：不当成正文返回。
        if (webPageBlocked(title, out.body)) {
            return ToolResult.Failed("这个页面要人机验证，没拿到内容（${out.finalUrl}）。换个来源，别再敲同一个地址。")
        }
        // 发布日期只做提示、不做门禁；一律标「自述」，不替页面担保。
        val datedNote = if (isHtml) publishedAt(out.body) else ""
        val stamp = if (datedNote.isNotEmpty()) {
            "页面自述发布日期：$datedNote（尚未核实）\n"
        } else {
            // 没标日期也照给正文，只提示别当成最新的。
            "页面没有给出可归属本文的发布日期，不要当成今天或最近。\n"
        }
        return ToolResult.Done(formatPageText(out.finalUrl, title, text) + "\n" + stamp, false)
    }
}
