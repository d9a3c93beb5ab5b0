/*
 * Groups a flat stream of chat bubbles into turns, each started by a user message and collecting
 * the following bubbles until the next one. groupLocalTurns makes one pass with local
 * accumulators, and the nested close() flushes them into a LocalTurn. stepDisplay and
 * processSummary later parse the stored step strings for display.
 */
package dev.beldevio.mobile.agent

import dev.beldevio.mobile.R
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SayRole

// 本机模式的圆桌往返分组 —— 纯函数。
// 每桌把这一问的过程折叠、把成果提为可交付物。

/** 后台例行步骤，不进过程列表。 */
private val BACKGROUND_STEP_TITLES = setOf("看手机状态")

/**
 * Matches on the step name only: the bullet prefix and everything from the first full-width bar
 * are dropped, so status text never affects the match.
 */
private fun isBackgroundStep(s: String): Boolean =
    s.removePrefix("· ").substringBefore("｜").trim() in BACKGROUND_STEP_TITLES

/** 把气泡流按用户提问切成一桌一桌。 */
fun groupLocalTurns(messages: List<SayBubble>): List<LocalTurn> {
    val turns = mutableListOf<LocalTurn>()
    var q: String? = null
    var qImg: String? = null
    var at = 0L
    val process = mutableListOf<String>()
    val answers = mutableListOf<String>()
    val results = mutableListOf<LocalArtifact>()
    var endAt = 0L
    // open means there is content to flush; bubbles before any user message also set it, producing
    // a turn with a null question, while an empty input yields no turns.
    var open = false

    // 收起当前这一桌并重置状态
    fun close() {
        if (!open) return
        turns.add(LocalTurn(q, qImg, at, process.toList(), answers.toList(), endAt, results.toList()))
        process.clear()
        answers.clear()
        results.clear()
        q = null
        qImg = null
        at = 0L
        endAt = 0L
        open = false
    }

    for (m in messages) {
        if (m.role == SayRole.USER) {
            close()
            q = m.text
            qImg = m.image
            at = m.at
            endAt = m.at
            open = true
            continue
        }
        open = true
        when {
            m.text.startsWith("· ") -> {
                if (!isBackgroundStep(m.text)) process.add(m.text)
            }
            m.text.startsWith("成品｜") -> {
                val artifact = artifactOf(m.text)
                if (artifact != null) results.add(artifact) else answers.add(m.text)
            }
            else -> answers.add(m.text)
        }
        // endAt starts at the question's own time and only ever moves forward to the latest
        // bubble.
        if (m.at > endAt) endAt = m.at
    }
    close()
    return turns
}

/** 思考时长：不到一分钟按秒，否则按分钟。 */
fun thinkDurSaid(secs: Int?): Pair<Int, Int>? = when {
    secs == null -> null
    // Example: 59 gives the seconds resource with 59; 125 gives minutes with 2, dropping the
    // remainder.
    secs < 60 -> R.string.dur_secs to secs
    else -> R.string.dur_minutes to secs / 60
}

/** 本机过程步：` · 步骤名｜状态：细节` */
fun stepDisplay(s: String): LocalStep {
    val body = s.removePrefix("· ").trim()
    val name = body.substringBefore("｜")
    val rest = body.substringAfter("｜", "").trim()
    // A step with no status part counts as done with an empty note.
    if (rest.isEmpty()) return LocalStep(name, ok = true, detail = "")
    val done = rest.startsWith("成")       // 成功 / 成
    val note = rest.substringAfter("：", "").trim()
    return LocalStep(name, done, note)
}

/** 本机折叠起过程的标题。 */
fun processSummary(steps: List<String>): String {
    if (steps.isEmpty()) return ""
    // Only successful steps are named when any exist, otherwise all are; five names give the first
    // three plus a count of 5.
    val done = steps.filter { it.contains("｜成") }
    val list = (done.ifEmpty { steps }).map { it.removePrefix("· ").substringBefore("｜").trim() }
        .filter { it.isNotEmpty() }
    if (list.isEmpty()) return ""
    return if (list.size <= 3) list.joinToString("、")
           else list.take(3).joinToString("、") + "等 ${list.size} 步"
}
