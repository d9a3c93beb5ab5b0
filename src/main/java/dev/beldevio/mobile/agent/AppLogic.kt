package dev.beldevio.mobile.agent

import java.util.Locale

/**
 * Caps how many tied apps go into AppPick.Several, so the list read out to the user stays short.
 */
private const val CANDIDATE_LIMIT = 6

/**
 * App names people actually say, mapped to the package of that app.
 * One package, many spellings.
 */
private val APP_ALIASES: Map<String, List<String>> = mapOf(
    "com.tencent.mm" to listOf("微信", "wechat", "weixin", "wx", "威信"),
    "com.tencent.wework" to listOf("企业微信", "企微", "wework", "work wechat"),
    "com.tencent.mobileqq" to listOf("qq", "腾讯qq", "抠抠"),
    "com.alibaba.android.rimet" to listOf("钉钉", "dingtalk"),
    "com.eg.android.AlipayGphone" to listOf("支付宝", "alipay"),
    "com.taobao.taobao" to listOf("淘宝", "taobao", "手淘"),
    "com.tmall.wireless" to listOf("天猫", "tmall"),
    "com.jingdong.app.mall" to listOf("京东", "jd"),
    "com.xunmeng.pinduoduo" to listOf("拼多多", "pinduoduo", "pdd"),
    "com.sankuai.meituan" to listOf("美团", "meituan"),
    "me.ele" to listOf("饿了么", "eleme"),
    "com.ss.android.ugc.aweme" to listOf("抖音", "tiktok", "抖音视频"),
    "com.smile.gifmaker" to listOf("快手", "kuaishou"),
    "com.xingin.xhs" to listOf("小红书", "xhs", "rednote"),
    "com.sina.weibo" to listOf("微博", "weibo", "新浪微博"),
    "com.tencent.qq" to listOf("手机qq"),
    "tv.danmaku.bili" to listOf("b站", "bilibili", "哔哩哔哩", "b 站"),
    "com.zhihu.android" to listOf("知乎", "zhihu"),
    "com.douban.frodo" to listOf("豆瓣", "douban"),
    "com.autonavi.minimap" to listOf("高德地图", "高德", "amap"),
    "com.baidu.BaiduMap" to listOf("百度地图", "baidu map", "baidumap"),
    "com.tencent.map" to listOf("腾讯地图"),
    "com.sdu.didi.psnger" to listOf("滴滴", "滴滴出行", "didimobility"),
    "ctrip.android.view" to listOf("携程", "携程旅行", "ctrip"),
    "com.MobileTicket" to listOf("12306", "铁路12306"),
    "com.qiyi.video" to listOf("爱奇艺", "iqiyi"),
    "com.tencent.qqlive" to listOf("腾讯视频", "qqlive"),
    "com.youku.phone" to listOf("优酷", "youku"),
    "com.netease.cloudmusic" to listOf("网易云音乐", "网易云", "cloudmusic"),
    "com.tencent.qqmusic" to listOf("qq音乐", "qqmusic"),
    "cmccwm.mobilemusic" to listOf("咪咕音乐"),
    "com.dragon.read" to listOf("番茄小说", "番茄免费小说"),
    "com.xs.fm" to listOf("番茄畅听", "番茄"),
    "com.ss.android.article.news" to listOf("今日头条", "头条"),
    "com.ss.android.ugc.live" to listOf("抖音火山版", "火山小视频"),
    "com.taobao.idlefish" to listOf("闲鱼", "idlefish"),
    "cmb.pb" to listOf("招商银行", "掌上生活"),
    "com.unionpay" to listOf("云闪付", "银联"),
)

/**
 * Conversational wrappers a spoken name rides in on ("帮我打开支付宝"). Stripped
 * so the residue is the app word.
 */
private val APP_HEADS = listOf(
    "帮我", "请", "麻烦你", "麻烦", "现在", "立刻", "打开", "启动",
    "运行", "开启", "唤起", "进入",
)
/**
 * Only one of these is ever stripped. For "微信客户端app", "app" matches first and leaves "微信客户端", and
 * the loop does not run again.
 */
private val APP_TAILS = listOf("app", "应用", "客户端", "手机版", "官方版")

/**
 * Lower-cases a name, drops whitespace, quotes and brackets, then strips the
 * leading wrappers repeatedly and one trailing suffix. A wrapper is only
 * stripped when something is left after it.
 */
fun normAppName(raw: String): String {
    // Worked example: "帮我打开 微信App" lowercases and loses the space to give "帮我打开微信app". The loop
    // then removes "帮我" and "打开", and the tail step removes "app", leaving "微信".
    var s = raw.lowercase(Locale.ROOT)
        .replace(Regex("[\\s\"“”'‘’\\[【(（]"), "")
        .replace(Regex("[\\]】)）]"), "")
    // Heads are removed repeatedly because wrappers stack, as in "请帮我打开"; each pass takes the
    // first listed head that matches at the front.
    while (true) {
        // The length check keeps a bare wrapper intact: "打开" stays "打开" instead of becoming empty,
        // so a query that is only a wrapper still survives the strip.
        val head = APP_HEADS.firstOrNull { s.length > it.length && s.startsWith(it) } ?: break
        s = s.removePrefix(head)
    }
    // Like the heads, a tail is only removed when something remains after it, so "app" alone is
    // returned unchanged.
    val tail = APP_TAILS.firstOrNull { s.length > it.length && s.endsWith(it) }
    return if (tail != null) s.removeSuffix(tail) else s
}

/**
 * How well a query matches an app: the best of the package match, the alias
 * table and the label match.
 */
private fun score(n: String, e: AppEntry): Int {
    // The label goes through the same normalisation as the query, so both sides compare without
    // wrappers, spacing or case.
    val label = normAppName(e.label)
    // Package scoring applies only to dotted, non-CJK queries, so a plain word like "mm" never
    // matches by package.
    val byPackage = when {
        !looksLikePackage(n) -> 0
        e.packageId == n -> 100
        // A suffix match scores 70: "tencent.mm" matches "com.tencent.mm" here.
        e.packageId.endsWith(".$n") || e.packageId.endsWith(n) -> 70
        else -> 0
    }
    // A known alias scores 100, even though the label on the phone may differ from what the user
    // says.
    val byAlias = if (aliasPackageOf(n) == e.packageId) 100 else 0
    val byLabel = when {
        label.isEmpty() -> 0
        label == n -> 95
        label.startsWith(n) || n.startsWith(label) -> 70
        label.contains(n) || n.contains(label) -> 55
        else -> 0
    }
    // Example: for the query "微信", an app labelled "微信输入法" gets 70 by label prefix, while
    // com.tencent.mm gets 100 by alias and wins.
    return maxOf(byPackage, byAlias, byLabel)
}

/** A dotted name without CJK ideographs is treated as a package name. */
private fun looksLikePackage(n: String): Boolean = n.contains('.') && n.all { it.code !in 0x4E00..0x9FA5 }

/**
 * Returns the first map entry, in declaration order, whose package equals n or whose alias matches
 * n as written or once normalised, so "b 站" still matches the query "b站". Returns null if nothing
 * matches.
 */
private fun aliasPackageOf(n: String): String? = APP_ALIASES.entries
    .firstOrNull { (pkg, names) ->
        pkg == n || names.any { it == n } || names.any { normAppName(it) == n }
    }?.key

/**
 * Pick the app, or explain why not. Pure: the caller fetches [apps], so this
 * is testable without a phone.
 */
fun planAppOpen(name: String?, apps: List<AppEntry>, ourPackage: String = ""): AppPick {
    // A null or blank name collapses to empty here and gets AppPick.Bad.
    val raw = name?.trim().orEmpty()
    if (raw.isEmpty()) return AppPick.Bad(
        "没说要打开哪个 App。name 放用户嘴里那个名字（「微信」「高德地图」），" +
            "或者一个包名（「com.tencent.mm」）。",
    )
    // A name made only of spaces, quotes or brackets normalises to empty and is rejected
    // separately, with its own message.
    val n = normAppName(raw)
    if (n.isEmpty()) return AppPick.Bad(
        "「$raw」洗掉客气话之后什么都不剩，不像一个 App 的名字。跟用户再要一次名字。",
    )
    // Never offer this app itself.
    val pickable = apps.filter { it.packageId.isNotEmpty() && it.packageId != ourPackage }
    // Each app is paired with its score and zero scores are dropped. After sorting, distinctBy
    // keeps the best-ranked row for each package.
    val ranked = pickable.map { it to score(n, it) }
        .filter { it.second > 0 }
        .sortedWith(
            // Score first, then the SHORTER label: "微信输入法" loses to
            // "微信". Then the name, so ties resolve the same way every tap.
            compareByDescending<Pair<AppEntry, Int>> { it.second }
                .thenBy { it.first.label.length }
                .thenBy { it.first.label },
        )
        .distinctBy { it.first.packageId }
    // None carries apps.size, meaning all entries passed in, not just the pickable ones.
    if (ranked.isEmpty()) return AppPick.None(
        "这台手机上没有名字对得上「$raw」的 App（一共翻了 ${apps.size} 个能启动的）。" +
            "照实告诉用户：要么没装，要么手机上的名字与他叫的不一样。不许拿一个名字相近的顶上，" +
            "也不许顺手推荐别的 App 让他凑合用。",
    )
    // The sort puts the highest score first.
    val top = ranked.first().second
    // Only apps tying that top score become candidates; lower scores are discarded even if
    // nonzero.
    val candidates = ranked.filter { it.second == top }.map { it.first }
    // Two apps both labelled "番茄" and scoring 95 give Several; a single top scorer gives One.
    return if (candidates.size == 1) AppPick.One(candidates.first())
    else AppPick.Several(candidates.take(CANDIDATE_LIMIT))
}

/** One candidate as the model must read it: the bare label, the bare package. */
fun appRowOf(entry: AppEntry): String = "「${entry.label}」${entry.packageId}"

/**
 * The numbered list the model is handed when the name matched more than one app.
 * No score shown; the user still has to say which one.
 */
fun appCandidatesText(entries: List<AppEntry>): String = buildString {
    // The count is of the list passed in, which from planAppOpen is already capped at
    // CANDIDATE_LIMIT.
    append("这台手机上有 ${entries.size} 个名字都对得上，不能替他挑。")
    append("把下面几行原样念给用户，问他哪一个：\n")
    // Rows are numbered from 1, one per line, in the order given, which is the ranking order.
    append(entries.mapIndexed { i, e -> "${i + 1}. ${appRowOf(e)}" }.joinToString("\n"))
    append("\n他说清楚之后，把那一行的名字（或者直接报包名）再交给这一只手一次。")
}
