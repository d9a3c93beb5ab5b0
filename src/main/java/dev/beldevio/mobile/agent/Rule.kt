/*
 * Holds one stored automation rule: its trigger, the optional fields the trigger uses, the action
 * with its text, and its firing counters.
 */
package dev.beldevio.mobile.agent

data class Rule(
    val id: Int,
    val name: String,
    val enabled: Boolean,
    val trigger: TriggerKind,
    val chargeSide: ChargeSide?,
    val appPackage: String?,
    val keyword: String?,
    val minuteOfDay: Int?,
    val action: ActionKind,
    val actionText: String,
    val createdAtMillis: Long,
    val lastFiredAtMillis: Long,
    val firedCount: Int,
)
