/*
 * Lists every outcome of matching a recipient to saved contacts: `Ok` gives a person and number to
 * act on, while every other case carries a hint for asking the user to choose or correct.
 */
package dev.beldevio.mobile.agent

/** The outcome of matching a recipient against the saved contacts. */
sealed interface PersonMatch {
    /** [said] is the recipient as it was given. */
    data class Ok(val person: Person, val phone: Phone, val said: String) : PersonMatch

    /** Several contacts match; one of them has to be picked. */
    data class PickPerson(val people: List<Person>, val hint: String) : PersonMatch

    /** The person matched but has several numbers; one of them has to be picked. */
    data class PickPhone(val person: Person, val hint: String) : PersonMatch

    /** The person matched but [phone] cannot be used; [hint] says why. */
    data class Unusable(val person: Person, val phone: Phone, val hint: String) : PersonMatch

    /**
     * Carries candidate people and a hint like `PickPerson`, but as its own case for callers to
     * tell apart.
     */
    data class Approx(val people: List<Person>, val hint: String) : PersonMatch

    /**
     * No contact is carried, only the hint.
     */
    data class None(val hint: String) : PersonMatch
}
