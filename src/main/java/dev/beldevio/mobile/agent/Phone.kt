package dev.beldevio.mobile.agent

/** One number of a contact: its label and the number itself. */
data class Phone(val label: String, val number: String)
