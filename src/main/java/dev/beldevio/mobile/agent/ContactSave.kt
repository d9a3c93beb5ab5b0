package dev.beldevio.mobile.agent

/** A contact to save: its name and number. */
data class ContactSave(val name: String, val number: String)
