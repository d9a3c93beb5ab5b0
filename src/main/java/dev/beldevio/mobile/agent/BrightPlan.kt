/*
 * A pure brightness decision: either a raw level, an auto-mode switch, or a rejection with a hint.
 */
package dev.beldevio.mobile.agent

/** decisão (pura) de uma mudança de brilho */
sealed interface BrightPlan {
    /**
     * turnAutoOff pairs setting a raw level with disabling auto mode.
     */
    data class Value(val raw: Int, val turnAutoOff: Boolean, val said: String) : BrightPlan

    data class Mode(val auto: Boolean, val said: String) : BrightPlan

    data class Bad(val hint: String) : BrightPlan
}
