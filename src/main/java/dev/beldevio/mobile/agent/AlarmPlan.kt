/*
 * The outcome of reading an alarm request: either a settable time with confirmation wording, or a
 * hint.
 */
package dev.beldevio.mobile.agent

sealed interface AlarmPlan {
    /** 能定下的一个闹钟。[said] 是回给用户确认用的口语表述（如「明天六点」）。 */
    data class Ok(val hour: Int, val minute: Int, val wantsTomorrow: Boolean, val clock: String, val said: String) : AlarmPlan
    /** 定不下闹钟；[hint] 是给用户的提示。 */
    data class Bad(val hint: String) : AlarmPlan
}
