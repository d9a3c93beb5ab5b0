/*
 * Pure text helpers for voice input. voiceStep picks a state from two flags, and voiceStepNote
 * maps that state to a message. cleanHeard tidies recognized text, and voiceHeardNote and
 * mergeDraft both reuse it.
 */
package dev.beldevio.mobile.agent

/**
 * 兔子的耳朵（兔子的设计书 · 小抽屉）。
 *
 * 纯函数、无 Android 依赖：判档、提示语、收拾听到的一段话、并进输入框。
 */

/** 一句听到的话最多填进输入框这么多字。 */
const val MAX_VOICE_CHARS = 600

/** 听写时的提示语。 */
const val VOICE_LISTENING_PLACEHOLDER = "在听……说完停一下"

/**
 * 判耳朵走到哪步：没识别服务、没麦克风权限，还是可以听。
 */
fun voiceStep(recognitionAvailable: Boolean, micGiven: Boolean): VoiceStep =
    when {
        // The service is checked first, so when both flags are false the step is NO_SERVICE.
        !recognitionAvailable -> VoiceStep.NO_SERVICE
        !micGiven -> VoiceStep.NO_MIC
        else -> VoiceStep.LISTEN
    }

/**
 * 每一档对应给用户看的提示语。
 */
fun voiceStepNote(step: VoiceStep): String =
    when (step) {
        VoiceStep.NO_SERVICE ->
            "这台手机上没有可用的语音识别服务（系统里没装那个引擎），所以听不了你说的。" +
                "用打字吧，或者去系统里看看语音输入有没有开。"

        VoiceStep.NO_MIC ->
            "没拿到麦克风权限，听不了。再点一次会弹系统的授权那一句，选允许就行。"

        VoiceStep.LISTEN -> "在听，说完停一下就会填进输入框。"
    }

/**
 * 听完之后给用户的提示：听到了什么，或者什么都没听到。
 *
 * @param heard 识别出的原句，null 或空白表示没听到。
 */
fun voiceHeardNote(heard: String?): String {
    val line = cleanHeard(heard)
    return if (line.isNotEmpty()) {
        "听到了：$line"
    } else {
        "没拿到话。可能是那句没说清、周围太吵，或者你把那个框关了——再点一次试试，或者直接打字。"
    }
}

/**
 * 收拾听到的一段话：去首尾空白、去收尾的标点，截到 [MAX_VOICE_CHARS] 字。
 *
 * @return 可填进聊天输入框的字；null 或空白返回空串。
 */
fun cleanHeard(raw: String?): String {
    val cut = raw?.trim().orEmpty()
    if (cut.isEmpty()) return ""
    // Only trailing punctuation is removed: "ok!?" becomes "ok", while leading and inner marks
    // stay.
    return cut.trimEnd('。', '．', '，', ',', '.', '、', '!', '！', '?', '？')
        .trim()
        .take(MAX_VOICE_CHARS)
}

/**
 * 把听到的字接在聊天输入框已有内容的后面：没听到就保留原样，原来是空白就直接替换。
 *
 * @param current 聊天框现在的字（null 当空）。
 * @param heard 听到的一句话，会先过 [cleanHeard]。
 * @return 并好的整框内容，最多 1200 字。
 */
fun mergeDraft(current: String?, heard: String?): String {
    val base = current.orEmpty()

    val add = cleanHeard(heard)
    if (add.isEmpty()) return base
    // A blank draft is replaced rather than appended to, so leftover spaces never end up in front
    // of the heard text.
    if (base.isBlank()) return add
    // 两边都是英文字母或数字时中间补一个空格，免得两个词粘在一起。
    val joined = if (base.endsWith(' ')) base + add
        else if (isAsciiWord(base.last()) && isAsciiWord(add.first())) "$base $add"
        else base + add
    // The 1200 cap applies to the joined text, so the heard part can still be cut short even
    // though cleanHeard already limited it to 600.
    return joined.take(1200)
}

private fun isAsciiWord(c: Char): Boolean = (c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9')
