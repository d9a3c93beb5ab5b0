/*
 * Turns raw notification records into short spoken-style replies: it filters, dedupes, groups and
 * renders them as lines, and it pulls one-time codes out of their text. noteRef derives a
 * six-digit handle from a notification's key, noteLines prints that handle, and findNote resolves
 * it back to a notification. filterNotes relies on fitWindow to bound the time window and on
 * hasSayable to drop empty entries. otpFrom uses the CODE_WORDS and NOT_CODE_WORDS lists to accept
 * or refuse a digit run. Every function is pure: callers pass in "now" and the note list, and no
 * state is shared between calls.
 */
package dev.beldevio.mobile.agent

/** A bare run of 4 to 8 digits, not part of a longer number. */
private val DIGITS = Regex("(?<!\\d)\\d{4,8}(?!\\d)")

/**
 * Cues are matched as plain substrings. otpFrom searches for them in a lowercased copy of the
 * text, so the English entries must stay lowercase to ever match.
 */
private val CODE_WORDS = listOf(
    "验证码", "校验码", "动态码", "动态密码", "短信码", "激活码", "登录码", "取件码", "提取码",
    "访问码",
    "verification code", "confirmation code", "one-time password",
    "otp", "passcode", "code is", "code:",
    // Password-reset notices count as codes too.
    "密码重置",
)

/** Words that mark a number as something other than an OTP - tracking/order numbers, prices, phones. */
private val NOT_CODE_WORDS = listOf(
    "单号", "订单", "流水", "运单", "快递", "包裹", "积分", "余额", "金额", "消费", "支付", "退款",
    "邮编", "座机", "电话", "手机号", "车次", "航班",
)

/** Content identity of a notification: package, post time, title and text. */
fun noteKey(n: RawNote): String = "${n.pkg}|${n.postedAt}|${n.title}|${n.text}"

/**
 * 6-digit short reference derived from [RawNote.key]. null when there is no key to derive it from.
 */
fun noteRef(n: RawNote): String? {
    // Without a key there is nothing stable to hash, so such a note gets no handle and noteLines
    // prints no "号" suffix for it.
    if (n.key.isEmpty()) return null
    // floorMod keeps negative hashes in 0..899999, so the result always has six digits
    // (100000..999999). For example, a hashCode of -5 maps to 899995 and gives "999995". Different
    // keys can land on the same ref, and findNote reports that case as Ambiguous.
    return (Math.floorMod(n.key.hashCode(), 900_000) + 100_000).toString()
}

/**
 * Resolve [ref] (optionally prefixed with "号") to notifications. Refuses instead of guessing
 * when the ref matches zero or several. De-duped by key first, so the same notification seen
 * twice counts once.
 */
fun findNote(notes: List<RawNote>, ref: String): NoteHit {
    // Both "号 123456" and " 123456 " reduce to "123456". The inner trim removes the space that
    // noteLines puts after "号".
    val numeric = ref.trim().removePrefix("号").trim()
    // A ref made only of "号" or spaces can match nothing.
    if (numeric.isEmpty()) return NoteHit.Missing
    // Dedupe happens after matching. The same notification listed twice counts as one hit, while
    // two different keys with the same ref count as two.
    val unique = notes.filter { noteRef(it) == numeric }.distinctBy { it.key }
    return when {
        unique.isEmpty() -> NoteHit.Missing
        unique.size > 1 -> NoteHit.Ambiguous(unique)
        else -> NoteHit.Found(unique.first())
    }
}

/** A note we can act on (open or dismiss): it is a live status-bar entry we have a key for. */
fun actionable(n: RawNote): Boolean = n.live && n.key.isNotEmpty()

/** Drops repeated notifications with the same [noteKey]; the first occurrence is kept. */
fun dedupeNotes(notes: List<RawNote>): List<RawNote> = notes.distinctBy { noteKey(it) }

/**
 * Used both for a missing window and for a non-positive one.
 */
private const val DEFAULT_WINDOW_MINUTES = 180   // 3 hours
private const val MAX_WINDOW_MINUTES = 24 * 60   // 24 hours

/** Clamp a requested look-back window; the note explains any adjustment made. */
internal fun fitWindow(raw: Int?): NoteWindow = when {
    // A missing value is not reported as an adjustment, so it gets no note.
    raw == null -> NoteWindow(DEFAULT_WINDOW_MINUTES, null)
    // For example, 0 or -5 falls back to 180 minutes, and the note echoes the bad value.
    raw <= 0 -> NoteWindow(DEFAULT_WINDOW_MINUTES, "给的分钟数没法用（${raw}），按 3 小时看的")
    // For example, 2000 is cut to 1440. Values from 1 to 1440 pass through unchanged.
    raw > MAX_WINDOW_MINUTES -> NoteWindow(MAX_WINDOW_MINUTES, "最多只看 24 小时内的，按 24 小时看的")
    else -> NoteWindow(raw, null)
}

/**
 * Filters notifications by app, free-text query and time window, newest first, at most [limit].
 * [app] matches app label, package or title; [query] matches title, text or app label.
 * [unreadOnly] keeps only notifications still live in the status bar.
 */
fun filterNotes(
    notes: List<RawNote>,
    now: Long,
    app: String? = null,
    query: String? = null,
    minutes: Int? = null,
    ourPackage: String? = null,
    includeOngoing: Boolean = false,
    limit: Int = 12,
    unreadOnly: Boolean = false,
): List<RawNote> {
    // The window is converted to milliseconds. With the default of 180 minutes it is 10,800,000
    // ms. A postedAt later than now gives a negative age, which passes the window check.
    val windowMs = fitWindow(minutes).minutes * 60_000L
    // The app and query are normalised once here. Each note's fields are then normalised the same
    // way, so matching is a substring test on normName output.
    val an = app?.let { normName(it) }
    val qn = query?.let { normName(it) }
    // The filters run before the sort, and take(limit) runs last, so the limit picks the newest
    // matches rather than the first ones in the list.
    return notes
        .filter { ourPackage == null || it.pkg != ourPackage }   // skip our own notifications
        .filter { includeOngoing || !it.ongoing }
        .filter { hasSayable(it) }
        .filter { !unreadOnly || it.live }
        .filter { now - it.postedAt <= windowMs }
        .filter { an == null || normName(it.app).contains(an) || normName(it.pkg).contains(an) || normName(it.title).contains(an) }
        .filter { qn == null || normName(it.title).contains(qn) || normName(it.text).contains(qn) || normName(it.app).contains(qn) }
        .sortedByDescending { it.postedAt }
        .take(limit)
}

/**
 * Pull a verification code out of notification text.
 *
 * A code is only returned when it is clearly a one-time code: a cue word from CODE_WORDS must
 * appear, exactly one 4-8 digit run must be nearest to the first cue, and within the 24 chars
 * before that run no NOT_CODE_WORDS word may sit after the last cue word. Otherwise null.
 */
fun otpFrom(title: String?, text: String?): String? {
    // Title and text are searched as one string, so a cue word in the title can point to a number
    // in the text.
    val raw = listOfNotNull(title, text).joinToString(" ").replace('\u00a0', ' ')
    if (raw.isBlank()) return null
    // Collapse spaces between digits so a spaced-out code ("8 7 4 5 1 1") reads as one run.
    val body = raw.replace(Regex("(?<=\\d) +(?=\\d)"), "")
    // Only the search for cue words uses the lowercased copy. Positions still line up with body
    // for the digit search, because both come from the same collapsed string.
    val lower = body.lowercase()
    // The anchor is the earliest position of any cue word. If no cue word appears, there is no
    // code.
    val emphasis = CODE_WORDS.map { lower.indexOf(it) }.filter { it >= 0 }.minOrNull() ?: return null
    // Each candidate keeps its start index, and distance is measured from that start, not from the
    // end of the run.
    val candidates = DIGITS.findAll(body).map { it.value to it.range.first }.toList()
    if (candidates.isEmpty()) return null
    fun dist(a: Int, b: Int) = if (b >= a) b - a else a - b
    // Pick the numeric run nearest the cue word; two or more runs tied for nearest are ambiguous.
    val nearest = candidates.minOf { (_, start) -> dist(emphasis, start) }
    // Tie example: with the cue at index 10 and runs starting at 4 and 16, both are 6 away, so the
    // function returns null.
    val closest = candidates.filter { (_, start) -> dist(emphasis, start) == nearest }
    if (closest.size != 1) return null                          // ambiguous candidates → read it, don't guess
    val (value, start) = closest.first()
    // Look at the 24 chars right before the run: if a "not a code" word sits later than any
    // cue word there, the number belongs to that word instead.
    val lead = body.substring(0, start)
    // Only the 24 characters just before the run are checked, so a "not a code" word further back
    // does not block a number.
    val tail = lead.takeLast(24)
    // CODE_WORDS are compared against the tail ignoring case.
    val nearNot = NOT_CODE_WORDS.maxOf { tail.lastIndexOf(it) }
    val nearCode = CODE_WORDS.maxOf { tail.lastIndexOf(it, ignoreCase = true) }
    // lastIndexOf returns -1 for words that are absent. For example, "Your code: 482913" has no
    // such word, so 482913 is returned, but "订单 482913" after the cue is refused.
    if (nearNot >= 0 && nearNot > nearCode) return null
    return value
}

fun fmtAgo(postedAt: Long, now: Long): String {
    // The arithmetic is in milliseconds. A postedAt in the future is clamped to 0 and reads as
    // "刚刚". For example, 90,000 ms gives "1 分钟前".
    val secs = (now - postedAt).coerceAtLeast(0)
    return when {
        secs < 60_000 -> "刚刚"
        secs < 3_600_000 -> "${secs / 60_000} 分钟前"
        secs < 86_400_000 -> "${secs / 3_600_000} 小时前"
        else -> "${secs / 86_400_000} 天前"
    }
}

/**
 * Renders notifications as one line each, at most [max], with a trailing count of the rest.
 *
 * Hidden notifications without text are rendered as explanatory placeholders instead of
 * being dropped.
 */
fun noteLines(notes: List<RawNote>, now: Long, max: Int = 8): String {
    // An empty list yields an empty string.
    val sb = StringBuilder()
    notes.take(max).forEach { n ->
        val body = when {
            // Hidden with neither text nor title: an icon-only ongoing notification.
            n.hidden && n.text.isBlank() && n.title.isBlank() -> "（这条没带文字，多半是个只有图标的常驻通知）"
            // Hidden with a title but no text: the title is not shown, and the app is named in its
            // place.
            n.hidden && n.text.isBlank() -> "（内容被 ${n.app} 藏起来了，锁屏上不显示）"
            // With text blank and title blank but not hidden, this yields an empty body.
            n.text.isBlank() -> n.title.ifBlank { "" }
            n.title.isBlank() -> n.text
            else -> "${n.title}：${n.text}"
        }
        // The leading full-width space separates the ref. findNote trims the "号" prefix and
        // whitespace when the ref is read back.
        val ref = noteRef(n)?.let { "　（号 $it）" } ?: ""
        sb.append("· ${fmtAgo(n.postedAt, now)} ${n.app}｜$body$ref\n")
    }
    // For example, 11 notes with max 8 give eight lines plus "另有 3 条".
    if (notes.size > max) sb.append("（另有 ${notes.size - max} 条没列出来，可以更窄一点再查）\n")
    // trimEnd removes the final newline.
    return sb.toString().trimEnd()
}

/** A note is sayable when it has a title or text, or is hidden (rendered as a placeholder). */
fun hasSayable(n: RawNote): Boolean = n.title.isNotBlank() || n.text.isNotBlank() || n.hidden

/**
 * Per-app digest rows: notes grouped by app label (package when the label is blank), with
 * count and latest post time, newest app first.
 */
fun appDigest(notes: List<RawNote>): List<DigestRow> = notes
    .groupBy { it.app.ifBlank { it.pkg } }
    .map { (app, ns) -> DigestRow(app, ns.size, ns.maxOf { it.postedAt }) }
    .sortedByDescending { it.latestAt }

/** Renders digest rows, at most [max]. [total] is the count of all notifications, used to
 * report how many were not listed; it defaults to the sum of the rows' counts. */
fun digestLines(rows: List<DigestRow>, now: Long, max: Int = 6, total: Int = rows.sumOf { it.count }): String {
    // Rows are assumed to arrive already ordered, for example by appDigest, because only the first
    // max rows are shown.
    val sb = StringBuilder()
    rows.take(max).forEach { r ->
        sb.append("· ${r.app}：${r.count} 条（最新一条 ${fmtAgo(r.latestAt, now)}）\n")
    }
    if (rows.size > max) {
        val hiddenApps = rows.size - max
        // The unlisted figure is total minus the shown counts. For example, with 8 rows, max 6,
        // shown counts of 20 and a total of 27, it prints 2 apps and 7 notes. When a larger total
        // is passed, the difference also covers notes outside the rows.
        val shownCount = rows.take(max).sumOf { it.count }
        sb.append("· 另有 $hiddenApps 家 App 合计 ${total - shownCount} 条没列出来\n")
    }
    return sb.toString().trimEnd()
}

/**
 * Caveat to append when notifications could not be read: the whole store was unreadable,
 * or [skipped] entries were skipped. Empty when neither applies.
 */
fun notesCaveat(skipped: Int, unreadable: Boolean): String = when {
    // This check comes before skipped, so an unreadable store hides any skipped count.
    unreadable -> "（通知这本短账本本次读不出来（文件坏了或被改过）：还在通知栏里的那几条能念，已经划掉的那些念不了。）"
    skipped > 0 -> "（有 $skipped 条这次读不出来（已经跳过），它们念不了。）"
    else -> ""
}

/**
 * Every notification in [notes] that carries a code, as (note, code).
 */
fun otpFromNotes(notes: List<RawNote>): List<Pair<RawNote, String>> =
    notes.mapNotNull { n -> otpFrom(n.title, n.text)?.let { n to it } }
