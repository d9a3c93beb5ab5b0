/*
 * Holds calendar event column names as compile-time string constants, used as keys in column maps
 * such as EventEdit.columns.
 */
package dev.beldevio.mobile.agent

/** CalendarContract.Events column keys, as plain strings. */
object EventCols {
    const val TITLE = "title"
    const val DESCRIPTION = "description"
    const val LOCATION = "eventLocation"
    const val START = "dtstart"
    const val END = "dtend"
    const val ALL_DAY = "allDay"
    const val TIMEZONE = "eventTimezone"
}
