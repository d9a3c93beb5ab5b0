/*
 * Stands in for the public search engines (Bing, DuckDuckGo's HTML page, Baidu, 360 Search) and
 * a few web pages, for web_search and web_fetch. The app reaches it when rd-debug.json sets
 * "webBase" to this server's address: the tools keep each engine's path and swap only scheme and
 * host, so the engines are told apart by path and parameter (Bing GET /search?q=, DuckDuckGo
 * POST /html/ with form field q, Baidu GET /s?wd=, 360 GET /s?q=). Each engine answers with a
 * result page in its own layout built from the query it receives. Pages: /article (an HTML
 * article), /verify (a challenge page), /app (a script-only page), /report.pdf (not text).
 */
package dev.beldevio.stubs.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class WebStub(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    /** Every engine request, as "<engine> <params>", e.g. "bing q=rust&count=10". */
    val requests = CopyOnWriteArrayList<String>()

    /** How many results an engine puts on its page (default 5); keys: bing, ddg, baidu, so. */
    val hitCount = ConcurrentHashMap<String, Int>()

    /** Engines that answer with a verification page instead of results. */
    val challenged: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { send(ex, 500, "text/plain", it.toString()) } }
    }

    fun start(): WebStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val params = if (ex.requestMethod == "POST") ex.requestBody.readBytes().decodeToString() else ex.requestURI.rawQuery.orEmpty()
        val p = form(params)
        val engine = when {
            path == "/search" -> "bing"
            path == "/html/" || path == "/html" -> "ddg"
            path == "/s" && "wd" in p -> "baidu"
            path == "/s" -> "so"
            else -> null
        }
        if (engine == null) return page(ex, path)
        requests += "$engine ${decode(params)}"
        val q = p["wd"] ?: p["q"].orEmpty()
        if (engine in challenged) {
            // DuckDuckGo answers a flagged client with 202 and its anomaly form; the others with 200.
            return send(ex, if (engine == "ddg") 202 else 200, HTML, challengePage())
        }
        val n = hitCount[engine] ?: 5
        val html = when (engine) {
            "bing" -> WebPages.bing(q, n)
            "ddg" -> WebPages.ddg(q, n)
            "baidu" -> WebPages.baidu(q, n)
            else -> WebPages.so(q, n)
        }
        send(ex, 200, HTML, html)
    }

    private fun page(ex: HttpExchange, path: String) = when (path) {
        "/article" -> send(ex, 200, HTML, WebPages.ARTICLE)
        "/verify" -> send(ex, 200, HTML, challengePage())
        "/app" -> send(ex, 200, HTML, WebPages.APP)
        "/report.pdf" -> send(ex, 200, "application/pdf", "%PDF-1.4\n%\u00e2\u00e3\n")
        else -> send(ex, 404, HTML, "<html><head><title>404</title></head><body>Not found: $path</body></html>")
    }

    private fun challengePage() =
        "<html><head><title>Just a moment...</title></head><body>" +
            "<div class=\"anomaly-modal\">Please verify you are human: unusual traffic from your network.</div>" +
            "<form id=\"challenge-form\"><input type=\"checkbox\"></form></body></html>"

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val HTML = "text/html; charset=utf-8"

        fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

        fun form(s: String): Map<String, String> = s.split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
    }
}

/** Result pages in each engine's layout, and the pages served for web_fetch. */
object WebPages {
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun han(s: String) = s.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }

    /** One result: the first is the same page on every engine; the rest belong to that engine. */
    private class Item(val title: String, val url: String, val snippet: String)

    private fun items(engine: String, q: String, n: Int): List<Item> = (1..n).map { i ->
        val url = if (i == 1) "https://en.wikipedia.org/wiki/${enc(q.replace(' ', '_'))}"
        else "https://news.example.com/$engine/${enc(q.replace(' ', '-'))}/$i"
        if (han(q)) Item("$q：$engine 第 $i 条", url, "关于「$q」的第 $i 条资料，2025 年 3 月更新。")
        else Item("$q - $engine result $i", url, "Result $i about $q, updated March 2025.")
    }

    private fun head(title: String, inputName: String, q: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title>" +
            "<script>var cfg = {};</script></head><body><form><input name=\"$inputName\" value=\"${esc(q)}\"></form>"

    fun bing(q: String, n: Int) = buildString {
        append(head("$q - Search", "q", q)).append("<ol id=\"b_results\">")
        items("bing", q, n).forEach { it ->
            val u = "a1" + Base64.getUrlEncoder().withoutPadding().encodeToString(it.url.toByteArray())
            append("<li class=\"b_algo\"><div class=\"b_tpcn\"><div class=\"tptt\">site</div></div>")
            append("<h2><a href=\"https://www.bing.com/ck/a?!&amp;&amp;p=5d1e&amp;u=$u&amp;ntb=1\" h=\"ID=SERP\">${esc(it.title)}</a></h2>")
            append("<div class=\"b_caption\"><p class=\"b_lineclamp2\"><span class=\"news_dt\">Mar 3, 2025</span> &#0183; ${esc(it.snippet)}</p></div></li>")
        }
        append("</ol></body></html>")
    }

    fun ddg(q: String, n: Int) = buildString {
        append(head("$q at DuckDuckGo", "q", q)).append("<div id=\"links\" class=\"results\">")
        append("<div class=\"result results_links result--ad\"><h2 class=\"result__title\">")
        append("<a class=\"result__a\" href=\"https://duckduckgo.com/y.js?ad_domain=shop.example\">Buy ${esc(q)}</a></h2>")
        append("<a class=\"result__snippet\" href=\"#\">Ad</a></div>")
        items("ddg", q, n).forEach {
            append("<div class=\"result results_links results_links_deep web-result\"><div class=\"links_main links_deep result__body\">")
            append("<h2 class=\"result__title\"><a rel=\"nofollow\" class=\"result__a\" href=\"//duckduckgo.com/l/?uddg=${enc(it.url)}&amp;rut=9f2c\">${esc(it.title)}</a></h2>")
            append("<a class=\"result__snippet\" href=\"//duckduckgo.com/l/?uddg=${enc(it.url)}\">${esc(it.snippet)}</a>")
            append("</div></div>")
        }
        append("</div></body></html>")
    }

    fun baidu(q: String, n: Int) = buildString {
        append(head("${q}_百度搜索", "wd", q)).append("<div id=\"content_left\">")
        items("baidu", q, n).forEachIndexed { i, it ->
            append("<div class=\"result c-container xpath-log new-pmd\" srcid=\"1599\" id=\"${i + 1}\" mu=\"${esc(it.url)}\">")
            append("<h3 class=\"t c-title-en\"><a href=\"http://www.baidu.com/link?url=Xk${i}aQ\" target=\"_blank\">${esc(it.title)}</a></h3>")
            append("<div class=\"c-abstract\"><span class=\"c-color-gray2\">2025年3月3日 </span>")
            append("<span class=\"content-right_8Zs40\">${esc(it.snippet)}</span></div></div>")
        }
        append("</div></body></html>")
    }

    fun so(q: String, n: Int) = buildString {
        append(head("$q - 360搜索", "q", q)).append("<ul class=\"result\">")
        items("so", q, n).forEachIndexed { i, it ->
            append("<li class=\"res-list\" data-lazyload=\"1\"><h3 class=\"res-title \">")
            append("<a href=\"https://www.so.com/link?m=e${i}Qz\" data-mdurl=\"${esc(it.url)}\" target=\"_blank\">${esc(it.title)}</a></h3>")
            append("<p class=\"res-desc\">${esc(it.snippet)}</p></li>")
        }
        append("</ul></body></html>")
    }

    val ARTICLE = """
        <!DOCTYPE html><html><head><meta charset="utf-8"><title>Harbour bridge reopens after repairs | Example News</title>
        <meta property="article:published_time" content="2025-03-14T08:30:00Z">
        <style>body { color: #222 }</style><script>window.track = function () { return "tracking code" };</script>
        </head><body>
        <header><nav><a href="/">Home</a> <a href="/world">World</a></nav></header>
        <article><h1>Harbour bridge reopens after repairs</h1>
        <p>The harbour bridge reopened on Friday morning after eight months of repairs to its deck and cables.</p>
        <p>Engineers replaced 240 cable anchors &amp; resurfaced both lanes; traffic is expected to return to normal next week.</p>
        <ul><li>Cyclists get a separate lane.</li><li>Tolls stay unchanged.</li></ul>
        </article>
        <footer>Copyright Example News</footer>
        </body></html>
    """.trimIndent()

    val APP = "<!DOCTYPE html><html><head><title>Dashboard</title></head><body><div id=\"root\"></div>" +
        "<script src=\"/bundle.js\"></script><noscript>You need to enable JavaScript to run this app.</noscript></body></html>"
}
