/*
 * Result of validating speak arguments: say text at a speed, stop speaking, or reject with a hint.
 */
package dev.beldevio.mobile.agent

/** speak 参数的校验结果。 */
sealed interface SpeakPlan {
    data class Say(val text: String, val speed: Int, val said: String) : SpeakPlan
    data object Stop : SpeakPlan
    data class Bad(val hint: String) : SpeakPlan
}
