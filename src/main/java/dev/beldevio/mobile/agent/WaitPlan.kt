/*
 * Result of planning a wait on some target; a when over it must cover success and rejection.
 */
package dev.beldevio.mobile.agent

/** [WaitPlan.Ok] = the target to wait on (or wait for it to be gone) + the timeout in seconds; [WaitPlan.Bad] = a hint why not. */
sealed interface WaitPlan {
    data class Ok(val target: String, val gone: Boolean, val timeoutS: Int) : WaitPlan
    data class Bad(val hint: String) : WaitPlan
}
