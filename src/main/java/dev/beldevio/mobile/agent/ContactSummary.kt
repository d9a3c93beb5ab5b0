package dev.beldevio.mobile.agent

/** A list of people, and whether that list was cut short. */
data class ContactSummary(
    val people: List<Person>,
    val truncated: Boolean,
)
