/*
 * Runs the agent's web search. It checks the query and the optional freshness, checks that the
 * device is online, and then picks two search endpoints based on whether the query is Chinese. The
 * first endpoint's hits are kept on their own only when there are at least three, they look on
 * topic, and that endpoint can verify any requested freshness. Otherwise the second endpoint is
 * also queried, and its hits either replace the first set or are merged with it. Both calls write
 * notes to one shared log and report whether their transport was down, and these decide which
 * failure message is returned.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.FreshParse
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.baiduSearchUrl
import dev.beldevio.mobile.agent.bingSearchUrl
import dev.beldevio.mobile.agent.isChineseQuery
import dev.beldevio.mobile.agent.looksOffTopic
import dev.beldevio.mobile.agent.mergeHits
import dev.beldevio.mobile.agent.parseBaidu
import dev.beldevio.mobile.agent.parseBing
import dev.beldevio.mobile.agent.parseDdg
import dev.beldevio.mobile.agent.parseFreshness
import dev.beldevio.mobile.agent.parseSo360
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.searchText
import dev.beldevio.mobile.agent.soSearchUrl
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.withBase
import kotlinx.serialization.json.JsonObject
import okhttp3.FormBody
import okhttp3.Request

/**
 * 联网搜一下：中文查询走 360 / 百度，其余走 Bing / DuckDuckGo。
 * 第一路结果不够、跑题或时效没核实时再查第二路，把两路结果合起来，
 * 只回候选链接和摘要。
 */
internal class WebSearch(private val context: Context) : LocalTool {
    override val name = "web_search"
    override val title = "联网搜一下"
    override fun params() = props(
        "query" to stringProp("搜什么：一到三个关键词最好（例：杭州 下周 天气）"),
        "freshness" to stringProp(
            "只要多新的东西：day / week / month / year（也可写 24 小时、一周、一个月、一年）。" +
                "不需要筛时间就省略或留空",
        ),
    )

    override val description: String =
        "上网搜一批候选资料，回标题 / 链接 / 摘要（只看摘要，没读网页正文）。" +
            "查事实、查最新消息、查一个拿不准的名字、查「明天会不会下雨」这类都用它。" +
            "query 用几个关键词，别打整句话。用户说的是「最新」「这两天」「今年」这种带时间的话，" +
            "就把 freshness 填上（day / week / month / year）；不填就是不限时间，拿几年前的旧页面" +
            "当成刚发生的事是这一只最容易犯的一种错。要拿依据就接着用 web_fetch 读具体来源；" +
            "没网时会直接告诉你查不到，不要凭记忆编一个答案顶上。"
    override val policy: ToolPolicy = ToolPolicy.DIRECT

    override suspend fun run(args: JsonObject): ToolResult {
        val query = args.str("query")?.trim().orEmpty()
        if (query.isEmpty()) {
            return ToolResult.Failed("没要搜什么（query）。把用户问的那件事压成几个关键词再来。")
        }
        // The check counts characters after trimming, so a 161-character query is rejected before
        // any network request is made.
        if (query.length > 160) {
            return ToolResult.Failed(
                "关键词有 ${query.length} 个字，太长了。压到几个词，搜索引擎才给得出有用的东西。",
            )
        }

        // An unset freshness becomes null, which means no time filter. An unparseable value fails
        // at once and returns the parser's own hint.
        val fresh = when (val parsed = parseFreshness(args.str("freshness"))) {
            is FreshParse.Unset -> null
            is FreshParse.Bad -> return ToolResult.Failed(parsed.hint)
            is FreshParse.Set -> parsed.freshness
        }

        // When an offline reason exists, the call fails before any request is built, and that
        // reason is embedded in the message.
        offlineReason(context)?.let {
            return ToolResult.Failed(
                "这条要联网才能查，但${it}。照实告诉用户现在查不了，别凭记忆编。",
            )
        }

        val base = webBase(context)
        val chinese = isChineseQuery(query)
        val primary: List<Endpoint>
        if (chinese) {
            val so360 = Endpoint(
                name = "360",
                request = Request.Builder()
                    .url(soSearchUrl(query, base))
                    .headers(COMMON_HEADERS)
                    .get()
                    .build(),
                parse = ::parseSo360,
                freshVerified = false,
            )
            // Baidu counts as freshness-verified only when a freshness was requested, because only
            // its URL receives it. The 360 URL never gets one, so 360 is never verified.
            val baidu = Endpoint(
                name = "百度",
                request = Request.Builder()
                    .url(baiduSearchUrl(query, fresh, base))
                    .headers(COMMON_HEADERS)
                    .get()
                    .build(),
                parse = ::parseBaidu,
                freshVerified = fresh != null,
            )
            // 要时效时先查能按时间筛的百度
            val ordered =
                if (fresh != null) listOf(baidu, so360) else listOf(so360, baidu)
            primary = ordered
        } else {
            // Bing gets the freshness in its URL but is marked unverified. For non-Chinese queries
            // with a freshness, this forces the DuckDuckGo call to run as well.
            val bing = Endpoint(
                name = "Bing",
                request = Request.Builder()
                    .url(bingSearchUrl(query, fresh, base))
                    .headers(COMMON_HEADERS)
                    .get()
                    .build(),
                parse = ::parseBing,
                freshVerified = false,
            )
            val ddg = Request.Builder()
                .url(withBase("https://html.duckduckgo.com/html/", base))
                .headers(COMMON_HEADERS)
                .post(
                    FormBody.Builder().apply {
                        add("q", query)
                        // The df form field is sent only when a freshness was requested.
                        if (fresh != null) add("df", fresh.ddg)
                    }.build(),
                )
                .build()
            val ddgEngine = Endpoint(
                name = "DuckDuckGo",
                request = ddg,
                parse = ::parseDdg,
                freshVerified = fresh != null,
            )
            primary = listOf(bing, ddgEngine)
        }

        // Both engine calls share these lists. The log feeds the result and failure text, and
        // transports holds one down flag per endpoint queried.
        val log = mutableListOf<String>()
        val transports = mutableListOf<Boolean>()

        val first = engine(primary[0], query, log)
        transports += first.down
        var hits = first.hits
        val firstOff = looksOffTopic(query, hits)
        // For example, three on-topic hits with no freshness stop the search here. With a
        // freshness set, Bing as the first endpoint can never finish the search alone.
        val done =
            hits.size >= 3 && !firstOff && (fresh == null || primary[0].freshVerified)
        if (!done) {
            val second = engine(primary[1], query, log)
            transports += second.down
            val secondHits = second.hits
            val secondOff = looksOffTopic(query, secondHits)
            // 第一路跑题，或第二路没跑题且时效已核实时，第二路的结果排在前面
            val secondFirst = firstOff || (fresh != null && !secondOff && primary[1].freshVerified)
            // The second list replaces the first only when the first is off topic and the second
            // is non-empty and on topic. If the first has two on-topic hits and the second is off
            // topic, neither branch runs and only the first two are kept.
            if (firstOff && secondHits.isNotEmpty() && !secondOff) {
                hits = secondHits
            } else if (hits.isEmpty() || firstOff || !secondOff) {
                hits = if (secondFirst) mergeHits(secondHits, hits) else mergeHits(hits, secondHits)
            }
        }

        if (hits.isEmpty()) {
            val reason = log.joinToString("；")
            // 两路都是通道败了：告诉调用方，区别于真搜空了——后者才改词重搜
            val allDown = transports.isNotEmpty() && transports.all { it }
            val message = if (allDown) {
                "搜索通路当前不可用（$reason）。这不是关键词的问题，别换词重搜；改用 web_fetch 直接读" +
                    "已知来源（官网、新闻站、文档站），或如实告诉用户联网资料不足。"
            } else {
                "没搜到能用的结果（$reason）。换一个更具体的关键词，或者直接用一句话告诉用户查不到——" +
                    "原样再搜一次不会变出别的东西。"
            }
            return ToolResult.Failed(
                message,
            )
        }
        // 结果看着跑题时，换成提醒另外核对相关性的说明
        val relevance = if (looksOffTopic(query, hits)) {
            "相关性待确认：下面这些可能只命中了部分关键词或已经跑题；别名、跨语言名字要另外核对，别据此就排除某个候选。"
        } else {
            "下面这些只是候选链接和摘要，不代表内容已核实。"
        }
        return ToolResult.Done(searchText(query, hits, log.joinToString("；"), relevance, fresh), false)
    }
}
