package dev.beldevio.mobile.agent

/** An existing event's fields ("before" for the preview). [recurring] = part of a series. */
data class EventSnapshot(
    val eventId: Long, val title: String, val calendarName: String, val location: String,
    val note: String, val beginMillis: Long, val endMillis: Long,
    val allDay: Boolean, val recurring: Boolean, val timezone: String,
)
