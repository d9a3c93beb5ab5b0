/*
 * Turns tool arguments for volume, brightness, torch, do-not-disturb and speech into plan values.
 * Each plan is either a Bad carrying a readable reason or a result carrying a description. Device
 * facts such as the current volume, max steps, auto-brightness and flash presence come in as
 * parameters, so the functions only compute. Checks run in order, and the first one that fails
 * decides the message.
 */
package dev.beldevio.mobile.agent

/** speak text 的字数上限。 */
const val SPEAK_MAX_CHARS = 1000

private const val VOL_STEP_DEFAULT = 2
/**
 * Speak text matches only when the whole trimmed, lowercased text equals one of these words.
 */
private val STOP_WORDS = setOf("停", "停止", "停下", "别念了", "别说了", "停一下", "stop", "cancel")

/** 算出要落到的音量格数；失败给一句人话的原因（直接当 output）。 */
fun planVolume(stream: String, percent: Int?, step: Int?, now: Int, max: Int): VolumePlan {
    val s = AudioStream.of(stream)
        ?: return VolumePlan.Bad("认不出 stream=「$stream」这一路音量。只能是 media / ring / alarm / notification（不说就按媒体）。")
    // Rejecting max <= 0 here means the percent maths below always divides by a positive max.
    if (max <= 0) {
        return VolumePlan.Bad("${s.said}这一路音量在这台机器上读不到格数（多半没有这一路，比如平板没闹钟音量）。换一路，或者让用户到系统音量条上自己拉。")
    }
    // Exactly one of percent or step must be given.
    if (percent == null && step == null) {
        return VolumePlan.Bad("没说要怎么调${s.said}音量。percent 给一个 0–100 的数（「一半」=50、「静音」=0），或者 step 给一个正负格数（「大点声」=+2、「小两格」=-2）。")
    }
    if (percent != null && step != null) {
        return VolumePlan.Bad("percent=$percent 和 step=$step 一起给了，不知道按哪个。给一个：要落到多少就用 percent，要挪几格就用 step。")
    }
    // 未夹紧的目标格数，用来判断是否顶到头或到底
    val raw = if (percent != null) {
        // Percent rounds to the nearest step: percent 50 with max 15 gives (750+50)/100 = 8.
        if (percent !in 0..100) {
            return VolumePlan.Bad("percent=$percent 不在 0–100 里。这是百分比：「一半」给 50，「静音」给 0，最大给 100（不要给 0.6 那种小数）。")
        }
        (percent * max + 50) / 100
    } else {
        val st = step!!
        if (st == 0) {
            return VolumePlan.Bad("step=0 等于没调。要么给个非零的格数，要么直接给 percent。")
        }
        // A step is relative to now and may overshoot, so the next line clamps it into 0..max.
        now + st
    }
    val target = raw.coerceIn(0, max)
    val pct = if (max > 0) (target * 100 / max) else 0
    val reason = buildString {
        append("把${s.said}音量落到 $target/$max 格（约 $pct%）")
        when {
            // Raw differs from target only after clamping, and raw above target means it hit the
            // top.
            raw != target ->
                append(if (raw > target) "，已经顶到最响那一格了" else "，已经到底（静音）了")
            // This fires when steps are coarse: with max 7 and percent 50, target 4 gives pct 57,
            // a gap of 7.
            percent != null && kotlin.math.abs(pct - percent) >= 7 ->
                append("，这台机器这一路只有 $max 格，落不到刚好 $percent%")
        }
    }
    return VolumePlan.To(target, pct, reason)
}

fun planBrightness(percent: Int?, auto: Boolean?, autoOn: Boolean): BrightPlan {
    // Auto takes precedence, and percent is ignored whenever auto is given.
    if (auto != null) {
        return BrightPlan.Mode(auto,
            if (auto) "把屏幕亮度交给自动（环境亮就亮、环境暗就暗）" else "关掉自动亮度，改由一个固定的数管着")
    }
    if (percent == null) {
        return BrightPlan.Bad("没说要怎么调亮度。percent 给一个 0–100 的数（「最亮」=100、「暗一点」自己估一个），或者 auto=true/false 开关自动亮度。")
    }
    // Valid percents map onto 1..255: 0 gives 1, 50 gives 128 and 100 gives 255.
    if (percent !in 0..100) {
        return BrightPlan.Bad("percent=$percent 不在 0–100 里，这是百分比：「最亮」给 100，「一半」给 50。")
    }
    // 0 不是灭屏，是本机的最暗一档（1）。
    val new = if (percent == 0) 1 else (1 + percent * 254 / 100)
    val zeroHint = if (percent == 0) "（这台机器的最暗那一档，不是熄屏）" else ""
    val offHint = if (autoOn) "；自动亮度本来是开着的，一并拨成手动——不拨这个数不生效" else ""
    return BrightPlan.Value(new, autoOn, "把屏幕亮度调到 $percent%$zeroHint$offHint")
}

fun planTorch(on: Boolean?, hasFlash: Boolean): TorchPlan {
    if (!hasFlash) {
        return TorchPlan.Bad("这台机器没有闪光灯硬件（不少平板、部分入门机就没有），手电开不了。这一句照实说，不要转去叫用户下载一个手电 App。")
    }
    // A missing on flag means turn the torch on.
    val o = on ?: true
    return TorchPlan.Go(o, if (o) "打开手电（闪光灯）" else "关掉手电")
}

fun planZen(mode: String?): ZenPlan {
    val kind = ZenKind.of(mode)
        ?: return ZenPlan.Bad("认不出 mode=「$mode」。勿扰只有四档：off（关掉）/ priority（只放重要的）/ alarms（只留闹钟）/ all（全部静音），不说就是 all。")
    val reason = when (kind) {
        ZenKind.ALL -> "开勿扰：全部静音（闹钟在多数机器上还会响，但来电、微信一条都不会响）"
        ZenKind.ALARMS -> "开勿扰：只留闹钟响，来电与消息都不响"
        ZenKind.PRIORITY -> "开勿扰：只放行星用户/收藏联系人那几条进来"
        ZenKind.OFF -> "关掉勿扰，恢复成正常响"
    }
    return ZenPlan.Go(kind, reason)
}

fun planSpeak(text: String?, speed: Int?): SpeakPlan {
    val t = text?.trim().orEmpty()
    if (t.isEmpty()) {
        return SpeakPlan.Bad("没说要念哪一段。text 放要念出来的原文（就是要让人听见的那几句，别把「好的，这就念」这种开场白一起写进去）；要让它停下来就填 text=停止。")
    }
    // Stop words are checked before the length limit.
    if (t.lowercase() in STOP_WORDS) return SpeakPlan.Stop
    if (t.length > SPEAK_MAX_CHARS) {
        return SpeakPlan.Bad("这段有 ${t.length} 个字，一次念不完（上限 $SPEAK_MAX_CHARS 字）。不许截一半念出去——他会以为那就是全部。把最要紧的那几句挑出来再念，或者让他自己看屏幕。")
    }
    // Speed defaults to 100 and must fall within 50..200 inclusive.
    val rate = speed ?: 100
    if (rate !in 50..200) {
        return SpeakPlan.Bad("speed=$rate 不在 50–200 里。这是百分比：100=正常语速，80=慢一点，130=快一点（不是 1.5 那种倍数）。")
    }
    return SpeakPlan.Say(t, rate, "念 ${t.length} 个字（语速 $rate%）")
}
