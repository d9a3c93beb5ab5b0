/*
 * Decides whether an automatic rule should fire and words rules for pages, notifications and
 * prompts, using plain Kotlin with no Android calls. An incoming AutoEvent goes through pickFired,
 * which keeps the rules that triggerMatches accepts and whose cooldownLeftMillis is zero. The
 * caller records a run with markFired, and the cooldown restarts from that moment. Form input goes
 * through draftRule, which drops fields the chosen trigger does not use, parses the clock and
 * calls validateRule. The other functions turn rules into text, limit which tools an automatic run
 * may call, and allocate rule ids and alarm numbers.
 */
package dev.beldevio.mobile.agent

import java.time.Instant
import java.time.ZoneId

// 自动规则里的判断与措辞——纯 Kotlin 纯函数，不碰 Android，
// 只做"这条事件该不该触发这条规则""现在离下次多久""页面上那句话怎么说"这类取舍。

/** 通知正文与规则"要办的事"的长度上限。 */
const val MAX_ACTION_TEXT = 120

/** 规则名的上限，写长了在通知栏里会被截断。 */
const val MAX_RULE_NAME = 40

// ---- 枚举：解析与念出来 ----
// 解析按枚举名来，去掉首尾空白、不区分大小写；认不出返回 null。

fun parseTriggerKind(raw: String?): TriggerKind? =
    raw?.trim()?.lowercase().let { r -> TriggerKind.entries.firstOrNull { it.name.lowercase() == r } }

/**
 * A null input makes the lowercase value null, which equals no entry name, so the result is also
 * null.
 */
fun parseChargeSide(raw: String?): ChargeSide? =
    raw?.trim()?.lowercase().let { r -> ChargeSide.entries.firstOrNull { it.name.lowercase() == r } }

fun parseActionKind(raw: String?): ActionKind? =
    raw?.trim()?.lowercase().let { r -> ActionKind.entries.firstOrNull { it.name.lowercase() == r } }

/** 触发条件念出来。 */
fun TriggerKind.said(): String = when (this) {
    TriggerKind.NOTE -> "来一条通知"
    TriggerKind.CHARGE -> "充电状态变了"
    TriggerKind.TIME -> "每天到点"
}

fun ChargeSide.said(): String = when (this) {
    ChargeSide.PLUG -> "插上充电器"
    ChargeSide.UNPLUG -> "拔下充电器"
}

fun ActionKind.said(): String = when (this) {
    ActionKind.NOTIFY -> "发一条提醒给我"
    ActionKind.ASK -> "读一眼再告诉我"
}

// ---- 匹配：这条事件该不该叫醒这条规则 ----
/** 事件对应的触发种类。 */
fun triggerKindOf(event: AutoEvent): TriggerKind = when (event) {
    is AutoEvent.NotePosted -> TriggerKind.NOTE
    is AutoEvent.ChargeChanged -> TriggerKind.CHARGE
    is AutoEvent.ClockHit -> TriggerKind.TIME
}

// 进行中的通知不算；定时只认这条规则自己的闹钟。
fun triggerMatches(rule: Rule, event: AutoEvent): Boolean {
    // A disabled rule, or one whose trigger kind differs from the event's, is rejected before any
    // of the per-kind checks below.
    if (!rule.enabled) return false
    if (rule.trigger != triggerKindOf(event)) return false
    when (event) {
        is AutoEvent.NotePosted -> {
            if (event.ongoing) return false
            if (!appMatches(rule.appPackage, event.pkg, event.app)) return false
            if (!keywordMatches(rule.keyword, event)) return false
        }
        is AutoEvent.ChargeChanged -> if (rule.chargeSide != event.side) return false
        is AutoEvent.ClockHit -> {
            if (rule.minuteOfDay == null) return false
            // A clock event names the one rule whose alarm went off, so other TIME rules set to
            // the same minute are not woken by it.
            if (rule.id != event.ruleId) return false
        }
    }
    return true
}

private fun appMatches(want: String?, pkg: String, label: String): Boolean {
    val w = want?.trim().orEmpty()
    // A blank or missing app filter accepts every app.
    if (w.isEmpty()) return true
    // 包名或应用名任一相同即可，都不区分大小写
    return w.equals(pkg, true) || w.equals(label, true)
}

private fun keywordMatches(keyword: String?, e: AutoEvent.NotePosted): Boolean {
    val k = keyword?.trim().orEmpty()
    if (k.isEmpty()) return true
    // The keyword is searched in the title and text together, ignoring case.
    val hay = (e.title + "\n" + e.text)
    if (hay.isBlank()) return false  // 给了关键词却没有正文：匹配不上
    return hay.contains(k, ignoreCase = true)
}

// ---- 冷却：一条规则跑过之后隔多久才许再跑 ----
/** 按动作定冷却：提醒 5 分钟，读一眼 30 分钟。 */
fun cooldownFor(action: ActionKind): Long = when (action) {
    // Values are milliseconds: 5 × 60_000 = 300_000 for NOTIFY, and 1_800_000 for ASK.
    ActionKind.NOTIFY -> 5 * 60_000L
    ActionKind.ASK -> 30 * 60_000L
}

/** 还要等多久才许再跑（0 = 现在就许，含从没跑过）。cooldown 可注入，默认按动作查表。 */
fun cooldownLeftMillis(rule: Rule, nowMillis: Long, cooldown: Long = cooldownFor(rule.action)): Long {
    // A zero or negative last-fired time means the rule has never run, so there is no wait.
    // Example: fired at 1_000 with cooldown 300_000 and now 200_000 gives 101_000 ms left.
    if (rule.lastFiredAtMillis <= 0) return 0L
    val left = rule.lastFiredAtMillis + cooldown - nowMillis
    return if (left > 0) left else 0L
}

/** 一条事件该叫醒哪些规则：启用的、触发条件对得上的、现在不在冷却里的，按 id 升序。 */
fun pickFired(rules: List<Rule>, event: AutoEvent, nowMillis: Long): List<Rule> =
    rules.filter { triggerMatches(it, event) && cooldownLeftMillis(it, nowMillis) == 0L }
        .sortedBy { it.id }

/** 跑过一趟之后的规则状态——冷却从这里起算。 */
fun markFired(rule: Rule, nowMillis: Long): Rule =
    rule.copy(lastFiredAtMillis = nowMillis, firedCount = rule.firedCount + 1)

// ---- 定时的算法 ----
/** 下一次到点的毫秒：今天那个时刻还没过就今天，过了就明天。错过的不补。 */
fun nextDailyMillis(minuteOfDay: Int, nowMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
    val now = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDateTime()
    var at = now.toLocalDate().atTime(minuteOfDay / 60, minuteOfDay % 60)
    // A time equal to now counts as passed. Example: minuteOfDay 450 at 08:00 local time gives
    // 07:30 the next day.
    if (!at.isAfter(now)) at = at.plusDays(1)
    return at.atZone(zone).toInstant().toEpochMilli()
}

// ---- 时刻：存一天里第几分钟 ----
/** 一天里第几分钟(0..1439)  "07:30" → 450，只给小时也行；接受全角冒号。别的返回 null。 */
fun parseClock(raw: String?): Int? {
    val t = raw?.trim() ?: return null
    if (t.isEmpty()) return null
    // Splits on an ASCII or full-width colon. "07:30" gives 7 and 30 → 450, and "7" gives 420.
    // "7:30:00" has three parts and is rejected.
    val parts = t.split(':', '：')
    val h = parts[0].trim().toIntOrNull() ?: return null
    val m = when (parts.size) {
        1 -> 0
        2 -> parts[1].trim().toIntOrNull() ?: return null
        else -> return null
    }
    // Out-of-range parts such as "24:00" or "7:60" return null instead of wrapping.
    if (h !in 0..23 || m !in 0..59) return null
    return h * 60 + m
}

/**
 * Inverse of parseClock for valid minutes: 450 → "07:30".
 */
fun clockOfMinute(minuteOfDay: Int): String =
    "%02d:%02d".format(minuteOfDay / 60, minuteOfDay % 60)

// ---- 措辞：页面与通知里提它 ----
fun ruleLabel(rule: Rule): String = "${triggerSaid(rule)} → ${actionSaid(rule)}"

fun triggerSaid(rule: Rule): String = when (rule.trigger) {
    TriggerKind.NOTE -> buildString {
        // A blank app filter is shown as any app, in line with appMatches accepting every app in
        // that case.
        append(rule.appPackage?.trim()?.ifEmpty { null } ?: "任何 App")
        append(" 来通知")
        rule.keyword?.trim()?.ifEmpty { null }?.let { append("（含「$it」）") }
    }
    // 没说插上还是拔下时只说状态变了
    TriggerKind.CHARGE -> when (rule.chargeSide) {
        ChargeSide.PLUG -> "插上充电器"
        ChargeSide.UNPLUG -> "拔下充电器"
        null -> "充电状态变了"
    }
    // A TIME rule without a minute gets a generic phrase in place of a time.
    TriggerKind.TIME -> rule.minuteOfDay?.let { "每天 ${clockOfMinute(it)}" } ?: "每天到点"
}

fun actionSaid(rule: Rule): String = when (rule.action) {
    ActionKind.NOTIFY -> "发一条通知"
    ActionKind.ASK -> rule.actionText.trim().takeIf { it.isNotEmpty() }
        ?.let { "读一眼：$it" } ?: "读一眼再告诉我"
}

// ---- 列表项：一条规则 ----
fun ruleLines(rows: List<Rule>, nowMillis: Long, zone: ZoneId = ZoneId.systemDefault()): List<String> = rows.map { r ->
    buildString {
        append("号 ${r.id} · ${if (r.enabled) "开着" else "已关掉"} · ${ruleLabel(r)}")
        // Cooldown takes precedence. The last-run time is shown only once the cooldown has
        // expired.
        val left = cooldownLeftMillis(r, nowMillis)
        append(
            if (left > 0) "（刚跑过，${cooldownSaid(left)}内不会再响）"
            else if (r.lastFiredAtMillis > 0) "（上次跑于 ${absoluteClock(r.lastFiredAtMillis, zone)}）"
            else "（还从来没响过）"
        )
    }
}

/** 剩余量人读：分钟向上取，满一小时说成"X 小时 Y 分"。 */
fun cooldownSaid(leftMillis: Long): String {
    // Adding 59_999 before dividing rounds up: 61_000 ms → 2 minutes, and 3_600_000 ms → 60 → "1
    // 小时 0 分".
    val m = ((leftMillis + 59_999L) / 60_000L).toInt()
    return if (m >= 60) "${m / 60} 小时 ${m % 60} 分" else "$m 分"
}

/** 页面上那行灰字：开没开、是不是刚跑过、下次到点几时、上回什么时候响过。 */
fun ruleStatusSaid(rule: Rule, nowMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    // The disabled check comes first and cooldown second, so a disabled rule never shows its
    // cooldown or its next time.
    if (!rule.enabled) return "关着 · 不会再自己动"
    val left = cooldownLeftMillis(rule, nowMillis)
    if (left > 0) return "刚跑过 · ${cooldownSaid(left)}之内不会再响"
    val parts = buildList {
        if (rule.trigger == TriggerKind.TIME) {
            // Only a TIME rule with a stored minute gets a next time, and nextDailyMillis computes
            // it.
            rule.minuteOfDay?.let { add("下次 ${absoluteClock(nextDailyMillis(it, nowMillis, zone), zone)}") }
        }
        if (rule.lastFiredAtMillis > 0) add("上次 ${absoluteClock(rule.lastFiredAtMillis, zone)}响过")
        else add("还没响过")
    }
    return parts.joinToString(" · ")
}

// ---- 开关 ----
// 说明写的是点下去会做什么：开着就说关掉，关着就说打开。
fun ruleSwitchDesc(rule: Rule): String = if (rule.enabled) "关掉：${ruleLabel(rule)}" else "打开：${ruleLabel(rule)}"

// ---- 草稿：表单落库前先过一遍校验 ----
/** 存入前的最后一道本地校验。返 null=放行；返一句人话=讲清缺什么。 */
fun validateRule(
    name: String, trigger: TriggerKind, chargeSide: ChargeSide?, appPackage: String?,
    minuteOfDay: Int?, action: ActionKind, actionText: String,
): String? {
    // 名字最先查
    val n = name.trim().length
    // Length counts the UTF-16 chars of the trimmed name, so an empty name passes this check.
    if (n > MAX_RULE_NAME) return "名字太长了（$n 个字符），这一行在通知栏里会被截断，说短一点。"
    val gap = when (trigger) {
        TriggerKind.NOTE -> null
        TriggerKind.CHARGE -> if (chargeSide == null) "充电那一种得说清是插上还是拔下，两个都算的话请建两条。" else null
        TriggerKind.TIME -> when {
            // A clock string that parseClock could not read arrives here as null and gets this
            // message.
            minuteOfDay == null -> "每天到点得给一个时刻（几点几分）。"
            minuteOfDay !in 0..1439 -> "那个时刻不在一天里（要 0:00 到 23:59 之间）。"
            else -> null
        }
    }
    if (gap != null) return gap
    // Only NOTIFY requires text. An ASK rule with blank text later falls back to default wording
    // in actionSaid and autoPrompt.
    if (action == ActionKind.NOTIFY && actionText.isBlank()) return "选的是「发一条通知」，可那句要通知的话没写。"
    return null
}

/** 从表单拼出一条新规则：只留当前触发种类用得上的字段，再过 validateRule。 */
fun draftRule(form: RuleForm): RuleDraft {
    // Fields that belong to other trigger kinds are set to null, so leftover form input for them
    // cannot affect matching. Action text is trimmed and cut to MAX_ACTION_TEXT before validation.
    val rule = Rule(
        0,
        form.name.trim(),
        true,
        form.trigger,
        if (form.trigger == TriggerKind.CHARGE) form.side else null,
        if (form.trigger == TriggerKind.NOTE) form.app.trim().ifBlank { null } else null,
        if (form.trigger == TriggerKind.NOTE) form.keyword.trim().ifBlank { null } else null,
        if (form.trigger == TriggerKind.TIME) parseClock(form.clock) else null,
        form.action,
        form.actionText.trim().take(MAX_ACTION_TEXT),
        0L,
        0L,
        0,
    )
    // Validation sees the normalized values built above, not the raw form strings.
    val problem = validateRule(
        rule.name, rule.trigger, rule.chargeSide, rule.appPackage,
        rule.minuteOfDay, rule.action, rule.actionText,
    )
    return if (problem != null) RuleDraft.Bad(problem) else RuleDraft.Ok(rule)
}

/** 空白归一成一个空格、去掉首尾空白，再截到 MAX_ACTION_TEXT。 */
fun notifyText(raw: String): String =
    raw.replace(Regex("\\s+"), " ").trim().take(MAX_ACTION_TEXT)

// ---- 规则本 ----
/** 规则本读不全时的坦白：整本读不出来，或跳过了几条；都没有时返回 null。 */
fun ruleBookNote(skipped: Int, unreadable: Boolean): String? = when {
    // If the book is unreadable and rules were also skipped, the unreadable message wins.
    unreadable -> "这本规则读不出来了（文件可能被别的程序改过）。所以下面这些不一定全，现在也改不动它们。"
    skipped > 0 -> "有 $skipped 条规则读不出来，没列在这里。格式不对的条不会乱跑，但你也改不了它。"
    else -> null
}

/** 拼在别的话后面的那一句提醒，没有时返回空串。 */
fun ruleBookCaveat(skipped: Int, unreadable: Boolean): String =
    ruleBookNote(skipped, unreadable)?.let { " 另外：$it" }.orEmpty()


// ---- 规则自动跑时能用的工具：只读类 ----
/** 允许规则**自主**调用的工具名——白名单而非黑名单：不在其中的一律不自动，
 *  新增工具忘了点名就碰不到自动路径。 */
val AUTO_TOOL_NAMES: Set<String> = setOf(
    "clipboard_read", "device_status", "notifications_recent", "files_list", "files_read",
    "reminders_list", "calendar_read", "contact_find", "web_search", "web_fetch",
)

fun autoToolAllowed(name: String): Boolean = name in AUTO_TOOL_NAMES

/** 过滤出规则自己能用的工具：策略是 DIRECT，且在 AUTO_TOOL_NAMES 里。 */
fun gateAutoTools(tools: List<LocalTool>): List<LocalTool> =
    tools.filter {
        // Both conditions must hold. A listed name whose policy is not DIRECT is still excluded.
        it.policy == ToolPolicy.DIRECT && autoToolAllowed(it.name)
    }

/** 一条规则的自动检查提示词。通知原文先过 notifyText 再喂给模型。 */
fun autoPrompt(rule: Rule, event: AutoEvent): String {
    // For a clock event on a rule without minuteOfDay, the time falls back to 00:00.
    val fact = when (event) {
        is AutoEvent.NotePosted -> "来自「${event.app}」的一条通知：${notifyText(event.title + " " + event.text)}".trim()
        is AutoEvent.ChargeChanged -> event.side.said()
        is AutoEvent.ClockHit -> "现在到了每天 ${clockOfMinute(rule.minuteOfDay ?: 0)} 这个时刻"
    }
    // Blank action text is replaced by a default instruction to summarize the most important item.
    val what = rule.actionText.trim().ifBlank { "看一眼这条消息里最要紧的那件事，用一句话说清楚。" }
    return "这是一条自动规则（「${rule.name.trim()}」）在你没有开口时跑的一趟检查。${fact}。\n" +
        "要办的事：$what\n" +
        "只许用只读的手段：不要写日历、不要定提醒、不要改剪贴板、不要替我做任何决定。" +
        "最后只回一句可以直接当通知看的话（两三行以内），" +
        "把依据说清；查不到就照实说查不到。"
}

/** 自动规则跑出来的那条提醒的标题：带上规则名，没名字时只说"自动规则"。 */
fun autoNotifyTitle(rule: Rule): String =
    rule.name.trim().let { if (it.isEmpty()) "自动规则" else "自动 · $it" }

/** 提醒正文就是规则"要办的事"那一句，过 notifyText 截断。 */
fun autoNotifyBody(rule: Rule): String = notifyText(rule.actionText)

/** 一条规则的闹钟编号。 */
fun ruleAlarmId(rule: Rule): Int = ruleAlarmId(rule.id)

/** 规则 id 平移到一段专属区间，避开别的闹钟编号。 */
fun ruleAlarmId(id: Int): Int = RULE_ID_BASE + id

/** 规则闹钟编号的起点。 */
private const val RULE_ID_BASE = 2_000_000

/** 规则 id 的取值区间。 */
private const val RULE_ID_SPAN = 200_000L

/** 在现有的号之外挑一个新号：从现在的时刻播种，撞号就往下一个找，到顶回到 1；
 *  找不到空号时返回 null。 */
fun nextRuleId(existing: Collection<Int>, wallMillis: Long): Int? {
    val taken = HashSet<Int>(existing.size * 2 + 2).apply { existing.forEach { add(it) } }
    // Example: wallMillis 1_000_123 leaves 123, so the first candidate is 124. Candidates stay
    // between 1 and RULE_ID_SPAN − 1, and reaching the top wraps to 1.
    var cand = (wallMillis % RULE_ID_SPAN).toInt() + 1
    // At most 100_000 candidates are tried before the function gives up with null.
    repeat(100_000) {
        if (cand !in taken) return cand
        if (cand + 1 >= RULE_ID_SPAN) cand = 1 else cand += 1
    }
    return null
}
