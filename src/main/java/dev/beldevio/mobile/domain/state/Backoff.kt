/*
 * Picks a reconnect delay from a fixed ladder, indexed by attempt.
 */
package dev.beldevio.mobile.domain.state

/**
 * 重连退避：档位 1s/2s/5s/10s/30s/60s，封顶 60s。
 */
object Backoff {
    val ladderMs = longArrayOf(1_000, 2_000, 5_000, 10_000, 30_000, 60_000)

    const val MAX_ATTEMPTS = 12

    /** 第 [attempt] 次连接失败后的等待毫秒（attempt 从 1 起）。 */
    fun delayFor(attempt: Int): Long {
        // Attempts below 1 clamp to 1 s; attempt 9 clamps to index 5, giving 60 s.
        val idx = (attempt - 1).coerceIn(0, ladderMs.lastIndex)
        return ladderMs[idx]
    }
}
