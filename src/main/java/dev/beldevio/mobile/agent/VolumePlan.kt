/*
 * Result of planning a volume change; because it is sealed, an exhaustive when must handle both
 * outcomes.
 */
package dev.beldevio.mobile.agent

/** [VolumePlan.To] = the level asked for, the level reached and the line to say; [VolumePlan.Bad] = a hint why not. */
sealed interface VolumePlan {
    data class To(val level: Int, val reached: Int, val said: String) : VolumePlan
    data class Bad(val hint: String) : VolumePlan
}
