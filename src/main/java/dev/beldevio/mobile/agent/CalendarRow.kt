/*
 * Plain value row for one calendar, including whether it can be edited.
 */
package dev.beldevio.mobile.agent

data class CalendarRow(val id: Long, val name: String, val owner: String, val canEdit: Boolean)
