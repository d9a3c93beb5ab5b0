/*
 * Closed set of automation triggers, so an exhaustive when must handle the clock, charge and
 * notification events.
 */
package dev.beldevio.mobile.agent

/** eventos de automação */
sealed interface AutoEvent {
    data class ClockHit(val ruleId: Int) : AutoEvent

    /**
     * Plugging in and unplugging share this single event type.
     */
    data class ChargeChanged(val side: ChargeSide) : AutoEvent

    data class NotePosted(
        val pkg: String,
        val app: String,
        val title: String,
        val text: String,
        val ongoing: Boolean,
    ) : AutoEvent
}
