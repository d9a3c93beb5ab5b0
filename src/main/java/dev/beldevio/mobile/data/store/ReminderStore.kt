/*
 * Keeps reminder rows in one file as a JSON object whose rows array holds one object per reminder.
 * load parses the file, drops malformed entries and reports whether the file as a whole could be
 * read. all, upsert and remove build on load. Every write replaces the whole array through save,
 * so upsert and remove read the full list, change it in memory and write it back.
 */
package dev.beldevio.mobile.data.store

import dev.beldevio.mobile.agent.ReminderRow
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReminderStore(
    private val file: File,
) {
    /**
     * Serializes load and save within this instance; upsert and remove hold it across their whole
     * read, change and write.
     */
    private val lock = Any()

    /**
     * skipped counts entries rowOf rejected; unreadable is set when the text is not an object with
     * a rows array, while a missing file gives false, so callers can tell empty from damaged.
     */
    data class LoadOutcome(val rows: List<ReminderRow>, val skipped: Int, val unreadable: Boolean)

    fun load(): LoadOutcome = synchronized(lock) {
        if (!file.isFile) return LoadOutcome(emptyList(), 0, unreadable = false)
        val root = runCatching { json.parseToJsonElement(file.readText()) as? JsonObject }
            .getOrNull() ?: return LoadOutcome(emptyList(), 0, unreadable = true)
        val array = root[ReminderStoreFields.ROWS] as? JsonArray
            ?: return LoadOutcome(emptyList(), 0, unreadable = true)
        var skipped = 0
        val rows = buildList(array.size) {
            for (el in array) {
                val row = rowOf(el)
                // For example, three entries where one has a non-numeric id give two rows and
                // skipped = 1.
                if (row == null) skipped += 1 else add(row)
            }
        }
        LoadOutcome(rows, skipped, unreadable = false)
    }

    /**
     * Drops skipped and unreadable, so a damaged file reads as empty and the next save overwrites
     * it.
     */
    fun all(): List<ReminderRow> = load().rows

    fun save(rows: List<ReminderRow>): Boolean = synchronized(lock) {
        val payload = buildJsonObject {
            put(
                ReminderStoreFields.ROWS,
                buildJsonArray {
                    for (row in rows) add(rowOfJson(row))
                },
            )
        }.toString()
        // Write to a sibling temp file, then move it over the target; fall back to copying if rename fails.
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(payload)
            // Every completed path returns true; any exception, copyTo's included, makes save
            // return false.
            if (tmp.renameTo(file)) true else { tmp.copyTo(file, overwrite = true); tmp.delete(); true }
        }.getOrDefault(false)
    }

    /**
     * Any row with the same id is removed and the new one is appended, so an updated row moves to
     * the end.
     */
    fun upsert(row: ReminderRow): Boolean = synchronized(lock) { save(all().filter { it.id != row.id } + row) }

    fun remove(id: Int): ReminderRow? = synchronized(lock) {
        val rows = all()
        val found = rows.firstOrNull { it.id == id } ?: return null
        val ok = save(rows.filter { it.id != id })
        // Returns null both when the id is absent and when the write fails.
        if (ok) found else null
    }

    fun replaceAll(rows: List<ReminderRow>): Boolean = save(rows)

    private object ReminderStoreFields {
        const val ID = "id"
        const val TITLE = "title"
        const val AT = "atMillis"
        const val ADVANCE = "advanceMinutes"
        const val CREATED = "createdAtMillis"
        const val ROWS = "rows"
    }

    private fun rowOfJson(row: ReminderRow): JsonObject = buildJsonObject {
        put(ReminderStoreFields.ID, row.id)
        put(ReminderStoreFields.TITLE, row.title)
        put(ReminderStoreFields.AT, row.atMillis)
        put(ReminderStoreFields.ADVANCE, row.advanceMinutes)
        put(ReminderStoreFields.CREATED, row.createdAtMillis)
    }

    private fun rowOf(el: JsonElement): ReminderRow? {
        val o = el as? JsonObject ?: return null
        val id = intOf(o[ReminderStoreFields.ID]) ?: return null
        val at = longOf(o[ReminderStoreFields.AT]) ?: return null
        val title = (o[ReminderStoreFields.TITLE] as? JsonPrimitive)?.content?.trim().orEmpty()
        // A missing advance, or one outside 1..1440 such as 0 or 2000, becomes null instead of
        // rejecting the row.
        val advance = intOf(o[ReminderStoreFields.ADVANCE])?.takeIf { it in 1..1440 }
        // A missing creation time falls back to atMillis.
        val created = longOf(o[ReminderStoreFields.CREATED]) ?: at
        return ReminderRow(id, title, at, advance, created)
    }

    /**
     * Reads content, so a quoted "42" parses as well, while "42.0" gives null.
     */
    private fun intOf(el: JsonElement?): Int? =
        (el as? JsonPrimitive)?.content?.toIntOrNull()

    private fun longOf(el: JsonElement?): Long? =
        (el as? JsonPrimitive)?.content?.toLongOrNull()

    private companion object {
        val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
    }
}
