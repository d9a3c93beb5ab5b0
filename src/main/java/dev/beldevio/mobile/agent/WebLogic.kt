/*
 * The pure side of web_search and web_fetch. The *SearchUrl builders make each engine's request
 * address (withBase swaps in a debug scheme and host), the parse* functions read one engine's
 * result page into SearchHit values, mergeHits dedupes two lists by a normalised address, and
 * looksOffTopic compares the hits with the query's terms. searchPageIssue screens an engine page
 * before it is parsed, and searchText renders the final list for the model. For web_fetch, urlGuard
 * refuses non-web, local-network and file-download addresses, htmlToText / extractTitle /
 * publishedAt read the page, webPageBlocked spots challenge pages, and formatPageText caps the text.
 * HTML goes through jsoup; nothing here does I/O.
 */
package dev.beldevio.mobile.agent

import java.net.URLDecoder
import java.util.Base64
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor

/** 合并后最多留几条。 */
private const val MAX_HITS = 10

/** 一条摘要最多几个字。 */
private const val MAX_SNIPPET = 220

/** web_fetch 给模型的正文最多几个字。 */
private const val MAX_PAGE_CHARS = 8_000

/* ── 搜索地址 ── */

/**
 * 把 [url] 的 scheme / host / port 换成 [base] 的（rd-debug.json 里的 webBase）；
 * base 为空或不是 http(s) 地址时原样返回。
 */
fun withBase(url: String, base: String?): String {
    val b = base?.trim()?.toHttpUrlOrNull() ?: return url
    return url.toHttpUrl().newBuilder().scheme(b.scheme).host(b.host).port(b.port).build().toString()
}

private fun searchUrl(url: String, base: String?, build: HttpUrl.Builder.() -> Unit): String =
    withBase(url, base).toHttpUrl().newBuilder().apply(build).build().toString()

/** Bing 搜索页；要时效时带 filters。 */
fun bingSearchUrl(query: String, fresh: Freshness?, base: String? = null): String =
    searchUrl("https://www.bing.com/search", base) {
        addQueryParameter("q", query)
        addQueryParameter("count", "10")
        if (fresh != null) addQueryParameter("filters", fresh.bing)
    }

/**
 * 百度搜索页；要时效时用 gpc 给出 [now - span, now] 的秒级区间。
 */
fun baiduSearchUrl(
    query: String,
    fresh: Freshness?,
    base: String? = null,
    nowSec: Long = System.currentTimeMillis() / 1000,
): String = searchUrl("https://www.baidu.com/s", base) {
    addQueryParameter("wd", query)
    addQueryParameter("rn", "10")
    addQueryParameter("ie", "utf-8")
    if (fresh != null) addQueryParameter("gpc", "stf=${nowSec - fresh.baiduSpan},$nowSec|stftype=1")
}

/** 360 搜索页（不带时效）。 */
fun soSearchUrl(query: String, base: String? = null): String =
    searchUrl("https://www.so.com/s", base) { addQueryParameter("q", query) }

/* ── 参数 ── */

/** 解析 freshness：空 → Unset；认得的说法 → Set；其余 → Bad 并给出可用写法。 */
fun parseFreshness(raw: String?): FreshParse {
    val s = raw?.trim()?.lowercase()?.replace(" ", "").orEmpty()
    if (s.isEmpty() || s in setOf("none", "any", "all", "不限", "无")) return FreshParse.Unset
    val f = when (s) {
        "day", "d", "24h", "24小时", "一天", "1天", "今天", "最近一天", "最近24小时", "pd" -> Freshness.Day
        "week", "w", "7d", "一周", "1周", "7天", "本周", "这周", "最近一周", "pw" -> Freshness.Week
        "month", "m", "30d", "一个月", "1个月", "30天", "本月", "这个月", "最近一个月", "pm" -> Freshness.Month
        "year", "y", "365d", "一年", "1年", "今年", "最近一年", "py" -> Freshness.Year
        else -> null
    } ?: return FreshParse.Bad(
        "freshness 只认 day / week / month / year（或 24 小时、一周、一个月、一年），收到的是「${raw!!.take(20)}」。" +
            "不需要筛时间就省略这个参数。",
    )
    return FreshParse.Set(f)
}

/** 含汉字就算中文查询。 */
fun isChineseQuery(query: String): Boolean =
    query.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }

/* ── 合并与相关性 ── */

/** 拆 URL；拆不出 scheme://host 时 null。host 去掉账号、端口并转小写。 */
internal fun parseUrl(url: String): ParsedUrl? {
    val m = URL_RE.find(url.trim()) ?: return null
    val authority = m.groupValues[2].substringAfterLast('@')
    val host = if (authority.startsWith("[")) authority.substringBefore(']') + "]" else authority.substringBefore(':')
    if (host.isEmpty()) return null
    return ParsedUrl(host.lowercase(), m.groupValues[3], m.groupValues[4])
}

private val URL_RE = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*)://([^/?#]*)([^?#]*)(?:\\?([^#]*))?")

/** 去重用的键：忽略 scheme、www.、结尾斜杠和锚点。 */
private fun hitKey(url: String): String =
    parseUrl(url)?.let { "${it.host.removePrefix("www.")}${it.path.trimEnd('/')}?${it.query}" } ?: url

/**
 * 按地址去重合并：[first] 的排在前面，[second] 里新的接在后面，最多 [MAX_HITS] 条。
 * 重复的那条摘要为空时用另一份补上。
 */
fun mergeHits(first: List<SearchHit>, second: List<SearchHit>): List<SearchHit> {
    val out = LinkedHashMap<String, SearchHit>()
    for (h in first + second) {
        if (h.title.isBlank() || h.url.isBlank()) continue
        val key = hitKey(h.url)
        val had = out[key]
        if (had == null) out[key] = h
        else if (had.snippet.isBlank() && h.snippet.isNotBlank()) out[key] = had.copy(snippet = h.snippet)
    }
    return out.values.take(MAX_HITS)
}

private val STOP_WORDS = setOf(
    "the", "a", "an", "of", "and", "or", "in", "on", "to", "for", "is", "are", "what", "how",
    "的", "了", "吗", "呢",
)

/**
 * 查询里的检索词：拉丁词按空白/标点切开并转小写；连续汉字两字以内整段算一个词，
 * 更长的拆成相邻两字。
 */
internal fun queryTerms(query: String): List<String> {
    val terms = mutableListOf<String>()
    for (token in query.lowercase().split(Regex("[\\s\\p{Punct}，。、；：？！“”‘’（）《》]+"))) {
        if (token.isEmpty() || token in STOP_WORDS) continue
        for (run in Regex("\\p{IsHan}+|[^\\p{IsHan}]+").findAll(token).map { it.value }) {
            when {
                !run[0].isHan() -> if (run.length >= 2 || run[0].isDigit()) terms += run
                run.length <= 2 -> if (run !in STOP_WORDS) terms += run
                else -> run.windowed(2).forEach { terms += it }
            }
        }
    }
    return terms.distinct()
}

private fun Char.isHan() = Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN

/** 一条结果命中了至少一半的检索词才算切题。 */
private fun onTopic(terms: List<String>, h: SearchHit): Boolean {
    val hay = "${h.title} ${h.snippet} ${h.url}".lowercase()
    return terms.count { it in hay } * 2 >= terms.size
}

/**
 * 前 5 条里切题的不到一半就算跑题；没有结果或查询拆不出词时不算。
 */
fun looksOffTopic(query: String, hits: List<SearchHit>): Boolean {
    val terms = queryTerms(query)
    if (hits.isEmpty() || terms.isEmpty()) return false
    val top = hits.take(5)
    return top.count { onTopic(terms, it) } * 2 < top.size
}

/** 给模型看的搜索结果：说明、编号列表、时效说明和各路来源。 */
fun searchText(query: String, hits: List<SearchHit>, sources: String, relevance: String, fresh: Freshness?): String =
    buildString {
        append("搜「").append(query).append("」的结果")
        if (fresh != null) append("（只要").append(fresh.label).append("的；页面日期仍要用 web_fetch 核实）")
        append("。").append(relevance).append('\n')
        hits.forEachIndexed { i, h ->
            append('\n').append(i + 1).append(". ").append(h.title).append('\n')
            append("   ").append(h.url).append('\n')
            if (h.snippet.isNotBlank()) append("   ").append(h.snippet).append('\n')
        }
        append("\n来源：").append(sources)
    }

/* ── 引擎结果页 ── */

/** 拦截/验证页的痕迹（小写比对）。 */
private val BLOCK_MARKS = listOf(
    "unusual traffic", "are you a robot", "verify you are human", "anomaly-modal", "challenge-form",
    "cf-chl", "challenge-platform", "g-recaptcha", "h-captcha", "wappass.baidu.com", "geetest",
    "安全验证", "人机验证", "异常流量", "访问异常", "请输入验证码",
)

private val BLOCK_TITLES = listOf(
    "just a moment", "attention required", "access denied", "captcha", "are you a robot", "blocked",
    "验证", "访问受限", "拒绝访问",
)

/**
 * 引擎返回的页面有问题时说明原因，否则 null：非 200、空页、验证/拦截页，
 * 或页面里找不到这次的查询（不像结果页）。
 */
fun searchPageIssue(query: String, body: String, code: Int): String? {
    if (code != 200) return "返回 HTTP $code，不是结果页（多半被限流）"
    if (body.isBlank()) return "返回了空页面"
    val doc = Jsoup.parse(body)
    if (webPageBlocked(doc.title(), body)) return "要人机验证，被拦下了"
    val norm = { s: String -> s.lowercase().replace(Regex("\\s+"), " ").trim() }
    val q = norm(query)
    val echoed = norm(doc.title()).contains(q) ||
        doc.select("input[value], textarea").any { norm(it.attr("value").ifEmpty { it.text() }).contains(q) } ||
        norm(doc.body().text()).contains(q)
    return if (echoed) null else "返回的页面里没有这次的关键词，不像结果页"
}

private fun clip(s: String, max: Int = MAX_SNIPPET) =
    s.replace(Regex("\\s+"), " ").trim().let { if (it.length > max) it.take(max) + "…" else it }

private fun hit(title: String, url: String, snippet: String): SearchHit? {
    val t = clip(title, 120)
    if (t.isEmpty() || !(url.startsWith("http://") || url.startsWith("https://"))) return null
    return SearchHit(t, url, clip(snippet))
}

private fun decode(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

private fun queryParam(url: String, name: String): String? =
    url.substringAfter('?', "").split('&').firstOrNull { it.startsWith("$name=") }
        ?.substringAfter('=')?.let(::decode)

/** DuckDuckGo HTML 版：跳过广告，拆开 //duckduckgo.com/l/?uddg= 跳转。 */
fun parseDdg(html: String): List<SearchHit> =
    Jsoup.parse(html).select("div.result").filterNot { it.hasClass("result--ad") }.mapNotNull { r ->
        val a = r.selectFirst("a.result__a") ?: return@mapNotNull null
        val href = a.attr("href")
        val url = queryParam(href, "uddg") ?: if (href.startsWith("//")) "https:$href" else href
        hit(a.text(), url, r.selectFirst(".result__snippet")?.text().orEmpty())
    }

/** Bing：li.b_algo；bing.com/ck/a 跳转里 u=a1<base64url> 是真实地址。 */
fun parseBing(html: String): List<SearchHit> =
    Jsoup.parse(html).select("li.b_algo").mapNotNull { r ->
        val a = r.selectFirst("h2 a") ?: return@mapNotNull null
        val href = a.attr("href")
        val u = queryParam(href, "u")
        val url = if (href.contains("/ck/a") && u != null && u.startsWith("a1")) {
            runCatching { String(Base64.getUrlDecoder().decode(u.drop(2).trimEnd('='))) }.getOrDefault(href)
        } else href
        val snippet = r.selectFirst(".b_caption p, p[class^=b_lineclamp], .b_algoSlug, p")?.text().orEmpty()
        hit(a.text(), url, snippet)
    }

/** 百度：div.c-container；mu 属性是真实地址，没有就用 baidu.com/link 跳转。 */
fun parseBaidu(html: String): List<SearchHit> =
    Jsoup.parse(html).select("div.c-container").mapNotNull { r ->
        val a = r.selectFirst("h3 a") ?: return@mapNotNull null
        val url = r.attr("mu").takeIf { it.startsWith("http") } ?: a.attr("href")
        val snippet = r.selectFirst(".c-abstract, [class*=content-right], .c-span-last")?.text()
            ?: r.text().removePrefix(a.text())
        hit(a.text(), url, snippet)
    }

/** 360：li.res-list；data-mdurl / data-url 是真实地址。 */
fun parseSo360(html: String): List<SearchHit> =
    Jsoup.parse(html).select("li.res-list").mapNotNull { r ->
        val a = r.selectFirst("h3 a") ?: return@mapNotNull null
        val url = a.attr("data-mdurl").ifEmpty { a.attr("data-url") }.ifEmpty { a.attr("href") }
        hit(a.text(), url, r.selectFirst(".res-desc, [class*=res-comm-con], p")?.text().orEmpty())
    }

/* ── web_fetch ── */

private val LOCAL_SUFFIXES = listOf(".localhost", ".local", ".lan", ".internal", ".home.arpa", ".localdomain")

private val FILE_EXTS = listOf(
    ".apk", ".exe", ".msi", ".dmg", ".iso", ".bin", ".zip", ".rar", ".7z", ".tar", ".gz",
    ".mp4", ".mkv", ".avi", ".mov", ".mp3", ".flac", ".wav",
)

/** 本机、局域网或保留段的主机。 */
private fun localHost(host: String): Boolean {
    val h = host.trim('[', ']').trimEnd('.')
    if (h == "localhost" || LOCAL_SUFFIXES.any { h.endsWith(it) }) return true
    if (':' in h) {
        return h == "::1" || h == "::" || h.startsWith("fe80") || h.startsWith("fc") || h.startsWith("fd") ||
            h.startsWith("::ffff:")
    }
    val ip = h.split('.').takeIf { it.size == 4 }?.map { it.toIntOrNull() ?: return false }
        ?: return '.' !in h  // 不带点的名字只在内网里认得
    val (a, b) = ip
    return a == 0 || a == 10 || a == 127 || (a == 169 && b == 254) || (a == 172 && b in 16..31) ||
        (a == 192 && b == 168) || (a == 100 && b in 64..127)
}

/**
 * web_fetch 读之前的把关：只读公网上的 http(s) 网页。
 * 不收别的 scheme、带账号密码的、本机/局域网地址和明摆着的文件下载；能读返回 null。
 */
fun urlGuard(url: String): String? {
    val scheme = url.substringBefore("://", "").lowercase()
    if (scheme != "http" && scheme != "https") return "只读 http:// 或 https:// 开头的网页（收到的是「${url.take(40)}」）"
    val p = parseUrl(url) ?: return "看不出是哪个站点（${url.take(60)}）"
    if ('@' in url.substringAfter("://").substringBefore('/')) return "网址里带着账号密码，不读"
    if (localHost(p.host)) return "${p.host} 是本机或局域网里的地址，这一只只读公网上的网页"
    FILE_EXTS.firstOrNull { p.path.lowercase().endsWith(it) }?.let {
        return "这是个文件下载地址（$it），本机只读网页、不下载文件"
    }
    return null
}

/** 反爬墙、人机验证或封禁页。 */
fun webPageBlocked(title: String, html: String): Boolean {
    val t = title.lowercase()
    if (t.split('|', '-', '_', '–', '—').any { p -> p.trim { !it.isLetterOrDigit() } in BLOCK_TITLES }) return true
    val h = html.lowercase()
    return BLOCK_MARKS.any { it in h }
}

/** 标题：<title>，没有就 og:title，再没有就第一个 h1。 */
fun extractTitle(html: String): String {
    val doc = Jsoup.parse(html)
    val t = doc.title().ifBlank { doc.selectFirst("meta[property=og:title]")?.attr("content").orEmpty() }
        .ifBlank { doc.selectFirst("h1")?.text().orEmpty() }
    return clip(t, 200)
}

private val DROP = "script, style, noscript, template, svg, canvas, iframe, nav, header, footer, aside, form, button, select"

private val BLOCKS = setOf(
    "p", "div", "section", "article", "main", "li", "ul", "ol", "dl", "dt", "dd", "table", "tr",
    "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "figure", "figcaption", "br", "hr",
)

/**
 * 网页正文：去掉脚本、样式和导航这类外框，块级元素换行，列表项加「- 」。
 * 有 article / main 且字数够时只取它。
 */
fun htmlToText(html: String): String {
    val doc = Jsoup.parse(html)
    doc.select(DROP).remove()
    val root: Element = doc.select("article, main").maxByOrNull { it.text().length }
        ?.takeIf { it.text().length >= 200 } ?: doc.body()
    val sb = StringBuilder()
    NodeTraversor.traverse(object : NodeVisitor {
        override fun head(node: Node, depth: Int) {
            when {
                node is TextNode -> sb.append(node.text())
                node is Element && node.normalName() == "li" -> sb.append("\n- ")
                node is Element && node.normalName() in BLOCKS -> sb.append('\n')
            }
        }

        override fun tail(node: Node, depth: Int) {
            if (node is Element && node.normalName() in BLOCKS) sb.append('\n')
        }
    }, root)
    return sb.lines().map { it.replace(Regex("\\s+"), " ").trim() }
        .filter { it.isNotEmpty() && it != "-" }
        .joinToString("\n")
}

private val DATE_RE = Regex("(\\d{4})[-/.年](\\d{1,2})[-/.月](\\d{1,2})")

/**
 * 页面自述的发布日期（yyyy-MM-dd）：article:published_time 等 meta、JSON-LD 的
 * datePublished、<time datetime>；都没有时返回空串。
 */
fun publishedAt(html: String): String {
    val doc = Jsoup.parse(html)
    val candidates = sequence {
        for (sel in listOf(
            "meta[property=article:published_time]", "meta[name=article:published_time]",
            "meta[itemprop=datePublished]", "meta[name=pubdate]", "meta[name=publishdate]",
            "meta[name=publish_date]", "meta[name=date]",
        )) doc.selectFirst(sel)?.let { yield(it.attr("content")) }
        doc.select("script[type=application/ld+json]").forEach { s ->
            Regex("\"datePublished\"\\s*:\\s*\"([^\"]+)\"").find(s.data())?.let { yield(it.groupValues[1]) }
        }
        doc.selectFirst("[itemprop=datePublished]")?.let { yield(it.attr("datetime").ifEmpty { it.text() }) }
        doc.select("time[datetime]").firstOrNull()?.let { yield(it.attr("datetime")) }
    }
    for (c in candidates) {
        val m = DATE_RE.find(c) ?: continue
        val (y, mo, d) = m.destructured
        return "%s-%02d-%02d".format(y, mo.toInt(), d.toInt())
    }
    return ""
}

/** 交给模型的页面：网址、标题、正文；正文过长时截断并说明。 */
fun formatPageText(url: String, title: String, text: String): String = buildString {
    append("网址：").append(url).append('\n')
    if (title.isNotBlank()) append("标题：").append(title).append('\n')
    append('\n')
    if (text.length > MAX_PAGE_CHARS) {
        append(text.take(MAX_PAGE_CHARS))
        append("\n…（正文共 ${text.length} 字，这里只给了前 $MAX_PAGE_CHARS 字）")
    } else append(text)
}
