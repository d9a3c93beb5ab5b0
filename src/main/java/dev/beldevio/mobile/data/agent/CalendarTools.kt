/*
 * Wraps the Android calendar provider for agent tools: it lists calendars, checks calendar
 * permissions before a write, reads one event into a snapshot, and turns column maps into
 * ContentValues. All provider access runs synchronously on the app's ContentResolver. Only
 * ensureCalendarWrite suspends, and only while it waits on the permission broker. readEvent
 * resolves the calendar's display name through a second query, so reading one event can cost two
 * provider queries.
 */
package dev.beldevio.mobile.data.agent

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import dev.beldevio.mobile.agent.CalendarRow
import dev.beldevio.mobile.agent.EventSnapshot
import dev.beldevio.mobile.agent.PermissionAsk
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.ToolResult

/**
 * Calendars that are visible and synced. A calendar counts as writable when its
 * access level is at least contributor.
 */
internal fun visibleCalendars(cr: ContentResolver): List<CalendarRow> {
    val projection = arrayOf(
        CalendarContract.Calendars._ID,
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        CalendarContract.Calendars.OWNER_ACCOUNT,
        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
    )
    val rows = ArrayList<CalendarRow>()
    // A null cursor from the provider leaves rows empty, so callers get an empty list instead of
    // an error. The selection is written literally and filters on the visible and sync_events
    // columns.
    cr.query(
        CalendarContract.Calendars.CONTENT_URI, projection, "visible=1 AND sync_events=1", null, null,
    )?.use { cursor ->
        val idCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
        val nameCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        val ownerCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.OWNER_ACCOUNT)
        val accessCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
        while (cursor.moveToNext()) {
            // Null display names or owner accounts become empty strings, so every row carries
            // non-null text.
            rows += CalendarRow(
                cursor.getLong(idCol),
                cursor.getString(nameCol) ?: "",
                cursor.getString(ownerCol) ?: "",
                cursor.getInt(accessCol) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
            )
        }
    }
    return rows
}

/**
 * Makes sure READ_CALENDAR and WRITE_CALENDAR are granted, asking through [broker] if not.
 * Returns null when the tool may go on, or a rejection to hand back to the agent.
 */
internal suspend fun ensureCalendarWrite(
    context: Context,
    broker: PermissionBroker,
    reason: String,
): ToolResult? {
    // The broker is skipped only when both permissions are already held. Holding just one of them
    // still triggers a request for both.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
    ) {
        return null
    }
    val ask = PermissionAsk(
        listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
        reason,
    )
    // Suspends until the broker answers. Any false answer becomes a rejection result rather than
    // an exception.
    val granted = broker.request(ask)
    if (granted) {
        return null
    }
    // The rejection is a fixed message returned to the agent as the tool's result.
    return ToolResult.Rejected("\u7528\u6237\u6ca1\u7ed9\u65e5\u5386\u6743\u9650\uff0c\u8fd9\u4e00\u6761\u52a8\u4e0d\u4e86\u3002\u53ef\u4ee5\u7167\u5b9e\u8bf4\u4e00\u53e5\uff0c\u7136\u540e\u5efa\u8bae\u6539\u7528 reminders_add \u5b9a\u4e00\u6761\u672c\u673a\u63d0\u9192\uff08\u90a3\u6761\u4e0d\u8981\u65e5\u5386\u6743\u9650\uff09\u3002")
}

/**
 * Reads a single event by id. Succeeds with null when the event is missing or has no
 * usable start time; provider errors come back as a failure.
 */
internal fun readEvent(context: Context, id: Long): Result<EventSnapshot?> {
    val projection = arrayOf(
        CalendarContract.Events._ID,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.CALENDAR_ID,
        CalendarContract.Events.EVENT_LOCATION,
        CalendarContract.Events.DESCRIPTION,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
        CalendarContract.Events.ALL_DAY,
        CalendarContract.Events.RRULE,
        CalendarContract.Events.RDATE,
        CalendarContract.Events.EVENT_TIMEZONE,
    )
    // runCatching turns any exception thrown while querying, including one from the nested
    // calendarName query, into Result.failure. A null cursor gives success with null.
    return runCatching {
        context.contentResolver.query(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), projection, null, null, null,
        )?.use { cursor ->
            // Missing columns and nulls read as "" / 0.
            fun text(column: String): String {
                val index = cursor.getColumnIndex(column)
                return if (index >= 0) cursor.getString(index) ?: "" else ""
            }

            fun num(column: String): Long {
                val index = cursor.getColumnIndex(column)
                return if (index >= 0 && !cursor.isNull(index)) cursor.getLong(index) else 0L
            }

            // Only the first row is read; an empty cursor means the event is missing.
            if (!cursor.moveToNext()) return@use null
            val start = num(CalendarContract.Events.DTSTART)
            // A missing or null DTSTART reads as 0 through num and is treated as having no usable
            // start.
            if (start <= 0L) return@use null
            val title = text(CalendarContract.Events.TITLE)
            val calendar = calendarName(context, num(CalendarContract.Events.CALENDAR_ID))
            val location = text(CalendarContract.Events.EVENT_LOCATION)
            val description = text(CalendarContract.Events.DESCRIPTION)
            val rawEnd = num(CalendarContract.Events.DTEND)
            // The end never precedes the start. A missing DTEND (0), or one at or before the
            // start, gives a zero-length event; for example, start 1000 with DTEND 0 yields end
            // 1000.
            val end = if (rawEnd > start) rawEnd else start
            val allDayIndex = cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)
            // Only a stored value of exactly 1 counts as all-day. A missing column, a null or any
            // other number gives false.
            val allDay = allDayIndex >= 0 && !cursor.isNull(allDayIndex) && cursor.getInt(allDayIndex) == 1
            // A non-blank recurrence rule or a non-blank list of recurrence dates is enough to
            // mark the event as recurring.
            val recurring = text(CalendarContract.Events.RRULE).isNotBlank() ||
                text(CalendarContract.Events.RDATE).isNotBlank()
            val timezone = text(CalendarContract.Events.EVENT_TIMEZONE)
            EventSnapshot(id, title, calendar, location, description, start, end, allDay, recurring, timezone)
        }
    }
}

/** Display name of the calendar with [calendarId], or "" if unknown. */
private fun calendarName(context: Context, calendarId: Long): String {
    // Non-positive ids skip the query, including the 0 that num returns for a missing CALENDAR_ID.
    if (calendarId <= 0L) {
        return ""
    }
    val projection = arrayOf(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
    // The id is bound as a selection argument. A null cursor, no matching row or a null name all
    // fall through to the empty string.
    context.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI, projection, "_id=?", arrayOf(calendarId.toString()), null,
    )?.use { cursor ->
        if (cursor.moveToNext() && !cursor.isNull(0)) {
            return cursor.getString(0) ?: ""
        }
    }
    return ""
}

/** Builds [ContentValues] from a column map; only Long, Int and String values are kept. */
internal fun contentValuesOf(columns: Map<String, Any>): ContentValues {
    val values = ContentValues()
    for ((key, value) in columns) {
        // Values of any other type, such as Boolean or Double, are silently dropped, so their keys
        // are absent from the result.
        when (value) {
            is Long -> values.put(key, value)
            is Int -> values.put(key, value)
            is String -> values.put(key, value)
        }
    }
    return values
}
