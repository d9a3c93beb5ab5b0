/*
 * Cooperative stop signal; volatile so a request() made from another thread is seen by the
 * checker.
 */
package dev.beldevio.mobile.agent

/**
 * 「停」开关：request() 置位，调用方在下一步前检查。
 */
class StopFlag {
    @Volatile var stopped: Boolean = false
    fun request() {
        stopped = true
    }
}
