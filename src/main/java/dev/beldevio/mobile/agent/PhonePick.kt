/*
 * `One` holds the chosen phone; `Many` holds only a reason text, not the candidate numbers.
 */
package dev.beldevio.mobile.agent

/** Which of a contact's numbers to act on. */
sealed interface PhonePick {
    data class One(val phone: Phone) : PhonePick
    data class Many(val why: String) : PhonePick

    /** No number could be picked. */
    object None : PhonePick
}
