package dev.beldevio.mobile.agent

/** A saved contact: its id, name and numbers. */
data class Person(val id: Long, val name: String, val phones: List<Phone>)
