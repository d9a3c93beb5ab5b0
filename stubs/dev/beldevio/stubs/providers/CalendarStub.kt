/*
 * Stands in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. It keeps the calendars and events tables in memory and serves the URIs the app uses:
 * calendars, events and events/<id> (query, insert, update, delete), and the read-only
 * instances/when/<begin>/<end> view, one instance per event overlapping that window, joined with its
 * calendar's display name. Register it for a test with
 * Robolectric.setupContentProvider(CalendarStub::class.java, "com.android.calendar").
 */
package dev.beldevio.stubs.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class CalendarStub : ContentProvider() {
    private val calendars = Rows()
    private val events = Rows()

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    private fun tableOf(uri: Uri): Rows = when (uri.pathSegments.firstOrNull()) {
        "calendars" -> calendars
        "events" -> events
        else -> throw IllegalArgumentException("unknown uri $uri")
    }

    /** "table/<id>" narrows the selection to that row. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.pathSegments.getOrNull(1) ?: return selection to args
        val sel = if (selection.isNullOrBlank()) "_id=?" else "_id=? AND $selection"
        return sel to (arrayOf(id) + args.orEmpty())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        if (uri.pathSegments.firstOrNull() == "instances") {
            val begin = uri.pathSegments[2].toLong()
            val end = uri.pathSegments[3].toLong()
            val rows = events.all.mapNotNull { e ->
                val start = (e["dtstart"] as? Number)?.toLong() ?: return@mapNotNull null
                val stop = (e["dtend"] as? Number)?.toLong() ?: start
                if (start > end || stop < begin) return@mapNotNull null
                val cal = calendars.all.firstOrNull { it["_id"] == (e["calendar_id"] as? Number)?.toLong() }
                mapOf(
                    "title" to e["title"], "calendar_displayName" to cal?.get("calendar_displayName"),
                    "eventLocation" to e["eventLocation"], "allDay" to (e["allDay"] ?: 0),
                    "begin" to start, "end" to stop, "event_id" to e["_id"], "rrule" to e["rrule"],
                    "calendar_id" to e["calendar_id"],
                )
            }
            return Rows.cursor(Rows().select(selection, selectionArgs, rows), projection, sortOrder)
        }
        val (sel, args) = where(uri, selection, selectionArgs)
        return Rows.cursor(tableOf(uri).select(sel, args), projection, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, tableOf(uri).insert(values ?: ContentValues()))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (sel, args) = where(uri, selection, selectionArgs)
        return tableOf(uri).update(sel, args, values ?: ContentValues())
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (sel, args) = where(uri, selection, selectionArgs)
        return tableOf(uri).delete(sel, args)
    }
}
