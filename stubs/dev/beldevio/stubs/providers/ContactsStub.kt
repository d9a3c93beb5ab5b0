/*
 * Stands in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps raw_contacts and data rows in memory and serves what the app uses: insert into
 * raw_contacts and data, delete raw_contacts/<id> (with its data rows), query data/phones (a phone
 * row joined with its contact's name row, contact_id being the raw contact's id) and query contacts
 * (_id and has_phone_number). Register it for a test with
 * Robolectric.setupContentProvider(ContactsStub::class.java, "com.android.contacts").
 */
package dev.beldevio.stubs.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class ContactsStub : ContentProvider() {
    private val raw = Rows()
    private val data = Rows()

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    private fun phones(): List<Map<String, Any?>> = data.all.filter { it["mimetype"] == PHONE }.map { p ->
        val id = p["raw_contact_id"]
        val name = data.all.firstOrNull { it["raw_contact_id"] == id && it["mimetype"] == NAME }?.get("data1")
        mapOf("contact_id" to id, "display_name" to name, "data1" to p["data1"], "data2" to p["data2"], "data3" to p["data3"])
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val rows = when (uri.path) {
            "/data/phones" -> phones()
            "/contacts" -> raw.all.map { r ->
                mapOf("_id" to r["_id"], "has_phone_number" to if (phones().any { it["contact_id"] == r["_id"] }) 1 else 0)
            }
            else -> throw IllegalArgumentException("unknown uri $uri")
        }
        return Rows.cursor(Rows().select(selection, selectionArgs, rows), projection, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = when (uri.path) {
        "/raw_contacts" -> ContentUris.withAppendedId(uri, raw.insert(values ?: ContentValues()))
        "/data" -> {
            val v = values ?: ContentValues()
            // A data row must belong to an existing raw contact, as on the phone.
            require(raw.all.any { it["_id"] == v.getAsLong("raw_contact_id") }) { "no raw contact ${v.get("raw_contact_id")}" }
            ContentUris.withAppendedId(uri, data.insert(v))
        }
        else -> throw IllegalArgumentException("unknown uri $uri")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("update $uri")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        require(uri.pathSegments.firstOrNull() == "raw_contacts") { "unknown uri $uri" }
        val id = uri.pathSegments.getOrNull(1) ?: throw IllegalArgumentException("delete needs an id: $uri")
        data.delete("raw_contact_id=?", arrayOf(id))
        return raw.delete("_id=?", arrayOf(id))
    }

    private companion object {
        const val PHONE = "vnd.android.cursor.item/phone_v2"
        const val NAME = "vnd.android.cursor.item/name"
    }
}
