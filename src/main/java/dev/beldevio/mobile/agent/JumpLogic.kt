/*
 * Pure checks that turn the raw strings and numbers a tool call supplies into an Ok or Bad plan
 * for an alarm, a timer, a phone number, a share, an SMS or an email draft, with no Android calls.
 * Each Bad carries the exact text the model is shown. planSms runs planPhone first and passes its
 * hint through unchanged. Share, SMS and email all use the same SHARE_MAX_CHARS limit.
 * handedOffText and jumpFailed build the receipt text for after a hand-off succeeds or fails, and
 * nothing here keeps state between calls.
 */
package dev.beldevio.mobile.agent

import java.time.LocalDateTime

/**
 * 「把能预判的失败挡在出手之前」那一层的纯逻辑——只吃字符串和数字，只吐结果，
 * 不碰 Android：出手前就能从参数推出成不成的，这里定；系统那一侧的失败，它事先不会说。
 *
 * 每个 plan 返回的 Bad 文案，就是模型实际看到的失败口径。
 */

const val SHARE_MAX_CHARS = 4000
/**
 * 1440 minutes is one day, and the seconds cap derived from it is 86400.
 */
private const val TIMER_MAX_MINUTES = 1440

// 号码里允许出现的字符之外的任何字符
private val PHONE_DIRTY = Regex("[^0-9+\\-().\\s]")
private val EMAIL_SHAPE = Regex("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$")

// ———— 定闹钟 ————

/**
 * 把时间串换成闹钟要的 hour/minute 和「是不是明天」。系统闹钟只能定*时*，
 * 所以日期只落成「明天与否」，晚于明天直接拒出去，不静默吞掉日期。
 */
fun planAlarm(raw: String?, now: LocalDateTime): AlarmPlan =
    when (val parsed = parseWhen(raw, now)) {
        is WhenParse.Bad -> AlarmPlan.Bad(
            "定闹钟要说清几点：7:00、+2h、2026-11-25 07:00 都算。${parsed.hint}",
        )
        is WhenParse.At -> {
            // Works in calendar days through epoch days, not 24-hour spans: from 23:50 to 00:10
            // the next day counts as 1. Anything at or below 1 takes the Ok branch.
            val daysFromToday = parsed.at.toLocalDate().toEpochDay() - now.toLocalDate().toEpochDay()
            when {
                daysFromToday <= 1L -> AlarmPlan.Ok(
                    parsed.at.hour,
                    parsed.at.minute,
                    daysFromToday == 1L,
                    "%02d:%02d".format(parsed.at.hour, parsed.at.minute),
                    parsed.said,
                )
                else -> AlarmPlan.Bad(
                    "系统闹钟只有时、分两列，定不到 ${parsed.at.toLocalDate()} 那天" +
                        "。要那几天后叫你就用 reminders_add 定提醒或者写进日历；" +
                        "真的就是明天，别说日期，只给一个钟点（例 7:00）。",
                )
            }
        }
    }

// ———— 倒计时 ————

/**
 * 倒计时的纯解析：分/秒 → 整分钟（不足一分钟的部分往上凑）。总长不超过一天。
 */
fun planTimer(minutes: Int?, seconds: Int?): TimerPlan =
    when {
        ((minutes ?: 0) < 0) || ((seconds ?: 0) < 0) -> TimerPlan.Bad(
            "时长不能是负数（minutes=$minutes seconds=$seconds）。",
        )
        ((minutes ?: 0) <= 0) && ((seconds ?: 0) <= 0) -> TimerPlan.Bad(
            "没给时长。倒计时要说清多久：10 分钟、90 秒、1 分 30 秒都行" +
                "（minutes / seconds 至少给一个正数）。",
        )
        // 逐项先封顶，免得下面 minutes * 60 + seconds 溢出。
        ((minutes ?: 0) > TIMER_MAX_MINUTES) || ((seconds ?: 0) > TIMER_MAX_MINUTES * 60) ->
            TimerPlan.Bad(tooLong(minutes ?: 0, seconds ?: 0))
        else -> {
            // Both terms were capped above, so the largest possible sum is 1440*60 + 86400 =
            // 172800, far from Int overflow.
            val totalSeconds = ((minutes ?: 0) * 60) + (seconds ?: 0)
            // Each part can pass alone while the sum does not. For example, 1439 minutes plus 120
            // seconds gives 86460, which is over 86400 and rejected.
            if (totalSeconds > TIMER_MAX_MINUTES * 60) {
                TimerPlan.Bad(tooLong(minutes ?: 0, seconds ?: 0))
            } else {
                TimerPlan.Ok(
                    wholeMinutes = (totalSeconds + 59) / 60,
                    rounded = totalSeconds % 60 != 0,
                    // 非整分才多写一笔，说明往上凑了多少。
                    said = if (totalSeconds % 60 == 0) humanDuration(totalSeconds) else {
                        val mins = (totalSeconds + 59) / 60
                        "$mins 分钟（系统时钟的倒计时只吃到整分钟，你要的 ${humanDuration(totalSeconds)} 被往上凑了一点）"
                    },
                )
            }
        }
    }

/** 倒计时超过一天时的拒绝说明。 */
private fun tooLong(minutes: Int, seconds: Int): String {
    // Only whole minutes of the seconds are added and the remainder is dropped. For example,
    // minutes 1500 and seconds 30 report 1500.
    val littleLeftover = seconds / 60
    val total = minutes + littleLeftover
    return "这个倒计时约合 $total 分钟，超过一天，系统时钟那一格也定不了这么久。" +
        "要这么久就用 reminders_add 定提醒，或者写进日历。"
}

/** 人话时长，给模型在回执里复述。 */
fun humanDuration(totalSeconds: Int): String {
    // Units that are zero are skipped. Seconds appear when they are non-zero or when nothing else
    // was written: 3700 gives "1 小时 1 分钟 40 秒", 3600 gives "1 小时", and 0 gives "0 秒".
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    val sb = StringBuilder()
    if (h > 0) sb.append("$h 小时")
    if (m > 0) sb.append("${if (sb.isEmpty()) "" else " "}$m 分钟")
    if (s > 0 || sb.isEmpty()) sb.append("${if (sb.isEmpty()) "" else " "}$s 秒")
    return sb.toString()
}

// ———— 打电话 ————

/**
 * 号码的纯解析：trim → 去 tel: 前缀 → 汉字（人名）整串直拒 → 号码字符集卡死 → + 位置 →
 * 长度界线 → 能拨的串。
 */
fun planPhone(raw: String?): PhoneParse {
    // Null and all-blank input both become empty and get the same "no number" reply.
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isEmpty()) {
        return PhoneParse.Bad(
            "没给号码。number 要一串号码，比如 13800138000 或 +86 138 0013 8000。",
        )
    }

    // Only the exact prefixes "tel:" and "TEL:" are stripped. A mixed-case prefix keeps its
    // letters, and those letters then fail the character check.
    val s = trimmed.removePrefix("tel:").removePrefix("TEL:").trim()

    // Any character in 0x4E00..0x9FA5 (CJK ideographs) is treated as a name. This runs before the
    // character-set check so a name gets the contact-lookup hint instead of the generic one.
    if (s.any { it.code in 0x4E00..0x9FA5 }) {
        return PhoneParse.Bad(
            "「$trimmed」里是姓名或中文，拨号只认一串号码。先用 contact_find " +
                "按姓名去通讯录里查（那只不要你编号码）；号码如果在他刚复制的东西里或某个网页里，" +
                "也可以用 clipboard_read / web_fetch 读出来再来拨；都拿不到就让用户报号码。",
        )
    }

    // The allowed characters are digits, +, -, parentheses, dot and whitespace.
    if (PHONE_DIRTY.containsMatchIn(s)) {
        return PhoneParse.Bad(
            "「$trimmed」里有不可能是号码的字符。号码只能是数字，最多开头一个 +。",
        )
    }
    val plus = s.count { it == '+' }
    if (plus > 1 || (plus == 1 && !s.startsWith("+"))) {
        return PhoneParse.Bad(
            "「$trimmed」里的 + 位置不对：只能在开头放一个（国际前缀）。中间的 + 多半是把两个号码粘在了一起，分开再给一次。",
        )
    }

    // Separators are dropped and a leading + is kept, so "+86 138-0013 8000" becomes
    // "+8613800138000".
    val digits = s.filter { it.isDigit() }
    val number = if (s.startsWith("+")) "+$digits" else digits

    // Both length bounds count digits only, never the +.
    if (digits.length < 5) {
        return PhoneParse.Bad(
            "「$number」只有 ${digits.length} 位，不像一个完整的号码（至少 5 位）。" +
                "要么号不全，要么这本来不是电话——跟用户确认一句，别硬拨。",
        )
    }
    // E.164 上限 15 位。
    if (digits.length > 15) {
        return PhoneParse.Bad(
            "「$number」有 ${digits.length} 位，超过国际号码上限 15 位，多半是把日期或备注一起粘进来了。" +
                "把号码那几位单独挑出来再给一次。",
        )
    }
    return PhoneParse.Ok(number)
}

// ———— 分享 ————

/**
 * 分享文本的纯解析：非空 → 不超过 [SHARE_MAX_CHARS]。Ok 带上首行前 40 字作摘要。
 */
fun planShare(raw: String?): SharePlan {
    // Length is measured after trimming, in UTF-16 chars.
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) {
        return SharePlan.Bad(
            "没给内容。text 要放真的要发出去的那段原文；如果它在剪贴板里，" +
                "先用 clipboard_read 读出来再发。",
        )
    }
    // Over-long text is rejected, never truncated.
    if (text.length > SHARE_MAX_CHARS) {
        return SharePlan.Bad(
            "这段有 ${text.length} 个字，超过一次能递出去的量（4000 字）。" +
                "要么把要发的那几句挑出来，要么写进剪贴板让用户自己贴，不许截半截发出去。",
        )
    }
    // lineSequence always yields at least one line, and after the trim the first line is
    // non-empty.
    return SharePlan.Ok(text, text.lineSequence().first().take(40))
}

// ———— 发信息 · send_text ————

/**
 * 短信发送的纯解析：号码口径 → 正文界线。
 *
 * 号码不合格时 [planPhone] 的 hint 原样转出去。Ok 带上正文首行前 40 字作摘要。
 */
fun planSms(rawNumber: String?, rawBody: String?): SmsPlan {
    // The number is checked first, so a bad number is reported even when the body is also missing.
    val number = when (val phone = planPhone(rawNumber)) {
        is PhoneParse.Bad -> return SmsPlan.Bad(phone.hint)
        is PhoneParse.Ok -> phone.value
    }
    val body = rawBody?.trim().orEmpty()
    if (body.isEmpty()) {
        return SmsPlan.Bad(
            "没给短信正文。text 要放真的要发出去的那段原话；如果它在剪贴板里，" +
                "先用 clipboard_read 读出来再填。",
        )
    }
    if (body.length > SHARE_MAX_CHARS) {
        return SmsPlan.Bad(
            "这段有 ${body.length} 个字，超过一次能递出去的量（4000 字）。" +
                "要么把要发的那几句挑出来，要么写进剪贴板让用户自己贴，不许截半截填进去。",
        )
    }
    return SmsPlan.Ok(number, body, body.lineSequence().first().take(40))
}

// ———— 发邮件 · email_compose ————

/**
 * 邮件草稿的纯解析：地址口径 → 正文 → 主题长度。
 *
 * `mailto:` 先剥掉再按 [EMAIL_SHAPE] 校验，整串贴进来的地址也能认。
 */
fun planEmail(rawTo: String?, rawSubject: String?, rawBody: String?): EmailPlan {
    val to = rawTo?.trim()?.removePrefix("mailto:")?.removePrefix("MAILTO:")?.trim().orEmpty()
    // An empty subject is allowed; only the address and the body are required.
    val subject = rawSubject?.trim().orEmpty()
    if (to.isEmpty()) {
        return EmailPlan.Bad(
            "没给收件地址。to 要一个邮件地址（比如 zhangsan@example.com）；" +
                "姓名转地址这一版做不到，地址得用户报上来，或者用 clipboard_read / web_fetch 从他那句话之外拿到。",
        )
    }
    if (!EMAIL_SHAPE.matches(to)) {
        return EmailPlan.Bad(
            "「$to」不像一个邮件地址（要 名字@域名.后缀 这一串，中间不能有空格）。" +
                "跟用户要准地址，别拿一个名字相近的顶上——发错人比发不出严重得多。",
        )
    }
    val text = rawBody?.trim().orEmpty()
    if (text.isEmpty()) {
        return EmailPlan.Bad(
            "没给邮件正文。text 要放信里那段原话；主题（subject）可以省，正文不能省。",
        )
    }
    if (text.length > SHARE_MAX_CHARS) {
        return EmailPlan.Bad(
            "正文有 ${text.length} 个字，超过一次能递出去的量（4000 字）。" +
                "要么把要写的那几段挑出来，要么写进剪贴板让用户自己贴，不许截半截填进去。",
        )
    }
    // The subject is checked last, so a missing body is reported before an over-long subject.
    if (subject.length > 200) {
        return EmailPlan.Bad(
            "主题有 ${subject.length} 个字，太长了（上限 200）。主题是一句话，不是正文。",
        )
    }
    return EmailPlan.Ok(to, subject, text, text.lineSequence().first().take(40))
}

// ———— 递出去 · 回执口径 ————

/**
 * 递出去，但不等于办成：这一格只能确认"有东西打开了"，
 * 回执要求模型只说「已经打开」，不能说成已经办好。
 */
fun handedOffText(who: String, what: String, caveat: String): String = buildString {
    append("已经把「").append(what).append("」递给").append(who).append("。\n")
    append("这一格看不到后面的结果：").append(who).append(" 有没有真的落下这一条，我们这边查不到。")
    // The caveat is appended directly after the second sentence with no separator, so the caller
    // supplies its punctuation.
    append(caveat).append('\n')
    append("所以只能对用户说「已经打开").append(who).append("，看一眼对不对」")
    append("，不能说「定好了」「拨出去了」「发出去了」")
    append("。用户回头说那边没看到，就是没成，别坚持说成了。")
}

// ———— 递出去 · 失败口径 ————

fun jumpFailed(what: String, who: String, why: String): String =
    buildString {
        // The why text is placed inside full-width parentheses right after the target's name.
        append("没能跳到").append(who).append("（").append(why).append("）")
        append("，「").append(what).append("」这一步根本没开始。")
        append("照实告诉用户这一条没做成，换个路子，别说半句「已经定了」。")
    }
