/*
 * Keeps a capped, time-limited list of RawNote records in one JSON file, and does every read and
 * write under one shared instance lock. load parses the file into notes, counts malformed entries
 * as skipped, and flags a present but unparseable file as unreadable instead of throwing; all just
 * forwards those notes. save runs its input through prune, turns each note into JSON with
 * noteOfJson under a "notes" root object, and writes through a temp file. remember loads, replaces
 * same-key entries and saves while already holding the lock, which JVM monitors allow reentrantly.
 */
package dev.beldevio.mobile.data.store

import dev.beldevio.mobile.agent.RawNote
import dev.beldevio.mobile.agent.noteKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

/**
 * The remembered-note record: a small, file-backed store of [RawNote]s,
 * persisted to one JSON file. Every access is serialized by an instance lock.
 *
 * ## Durability / fail-closed
 *   - Valid file -> the remembered notes (entries missing `pkg`/`atMillis` are skipped).
 *   - No file yet -> empty, no report needed (first run is not an error).
 *   - Unreadable file -> empty + [LoadOutcome.unreadable] (surface as an error state).
 *   - corrupt JSON never throws — parse failure -> unreadable.
 *
 * On-disk shape (a ROOT OBJECT, not a bare array) `{ "notes": [ … ] }`:
 *   { "pkg": "dev.rabbit.app", "app": "Rabbit", "title": "t", "text": "…",
 *     "atMillis": 1713000000000, "ongoing": false, "hidden": false }
 *
 * Only `pkg` + `atMillis` are load-bearing; the rest are optional and default to an empty
 * string / `false`. The note key used for dedupe is [noteKey].
 *
 * Saves write a temp file then rename.
 */
class NotificationStore(private val file: File) {

    /**
     * Result of reading the store: a readable store (or an absent one → empty) versus an
     * UNREADABLE one (a present-but-corrupt store).
     */
    data class LoadOutcome(
        val notes: List<RawNote>,
        val skipped: Int,
        val unreadable: Boolean,
    )

    // One lock guards all file access.
    private val lock = Any()

    /** Load the remembered notes. See [LoadOutcome]. */
    fun load(): LoadOutcome = synchronized(lock) {
        /**
         * A missing path, or one that is a directory, counts as a first run: empty and not
         * unreadable.
         */
        if (!file.isFile) return LoadOutcome(emptyList(), 0, unreadable = false)
        val text = try {
            file.readText()
        } catch (_: Throwable) {
            return LoadOutcome(emptyList(), 0, unreadable = true)
        }
        /**
         * Valid JSON whose root is an array or primitive also becomes null through the safe cast,
         * so it is reported as unreadable just like a parse failure.
         */
        val root = try {
            json.parseToJsonElement(text) as? JsonObject
        } catch (_: Throwable) {
            null
        } ?: return LoadOutcome(emptyList(), 0, unreadable = true)
        /**
         * A root object without a "notes" array is unreadable as a whole, unlike a single bad
         * entry, which is only counted in skipped.
         */
        val notesEl = root[Fields.NOTES] as? JsonArray
            ?: return LoadOutcome(emptyList(), 0, unreadable = true)
        val out = ArrayList<RawNote>(notesEl.size)
        var skipped = 0
        /**
         * Entries keep their file order, so the caller sees whatever order the last save wrote
         * (newest first).
         */
        for (el in notesEl) {
            val note = noteOf(el)
            if (note != null) out.add(note) else skipped++
        }
        LoadOutcome(out, skipped, unreadable = false)
    }

    /** Enumerate the remembered notes. */
    fun all(): List<RawNote> = load().notes

    /**
     * Overwrite the store with [incoming], pruning stale (older than
     * [NotificationStore.TTL_MS] — 1h — relative to [now]), deduping on the
     * note key, and keeping only the newest [NotificationStore.MAX_NOTES]
     * (120). Returns `false` if the write failed.
     */
    fun save(incoming: List<RawNote>, now: Long): Boolean = synchronized(lock) {
        val root = buildJsonObject {
            put(Fields.NOTES, buildJsonArray {
                // Pruning happens on every write, so the file never holds more than MAX_NOTES
                // entries or duplicate keys.
                prune(incoming, now).forEach { add(noteOfJson(it)) }
            })
        }.toString()
        try {
            file.parentFile?.mkdirs()
            // The temp file sits in the same directory as the target, so renameTo stays within one
            // directory.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(root)
            // Any exception from writing, copying or deleting ends up in the catch below, and the
            // method reports false.
            if (tmp.renameTo(file)) true else {
                // Fall back to copy+delete.
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
                true
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Remember (or refresh) one note: drop any existing entries that share its
     * key, prepend the incoming note, then prune/cap. Returns on save success.
     */
    fun remember(note: RawNote, now: Long): Boolean = synchronized(lock) {
        // The existing notes are re-read inside the lock, so no other store call on this instance
        // can change the file between this read and the save below.
        val existing = load().notes
        val rest = existing.filter { noteKey(it) != noteKey(note) }
        // Putting the new note first does not decide who wins among same-key notes; prune re-sorts
        // by postedAt before it dedupes.
        save(listOf(note) + rest, now)
    }

    /** Drop every remembered note. */
    fun clear(): Boolean = save(emptyList(), 0L)

    //  ---- pure prune -----------------------------------------------------

    /**
     * `newest-first, dedupe(noteKey), drop age > TTL_MS (1h), cap at MAX_NOTES (120)`.
     * Sort newest-first, dedupe on the note key, drop anything older than the TTL
     * relative to [now], then cap to the newest [MAX_NOTES].
     */
    fun prune(notes: List<RawNote>, now: Long): List<RawNote> =
        notes
            .sortedByDescending { it.postedAt }
            .distinctBy { noteKey(it) }
            .filter { (now - it.postedAt) <= TTL_MS }
            .take(MAX_NOTES)

    //  ---- JSON helpers ---------------------------------------------

    /** Tolerant field reader: returns null (caller skips) when `pkg` is empty or `atMillis` doesn't parse. */
    private fun noteOf(el: JsonElement): RawNote? {
        if (el !is JsonObject) return null
        // A missing or non-primitive field reads as an empty string, so optional text fields never
        // fail an entry.
        fun str(k: String): String = (el[k] as? JsonPrimitive)?.content ?: ""
        // Both a JSON boolean and a string such as " True " read as true; anything else, including
        // absence, reads as false.
        fun bool(k: String): Boolean = (el[k] as? JsonPrimitive)?.content
            ?.trim()?.lowercase() == "true"
        val pkg = str(Fields.PKG).trim()
        // Both a number and a numeric string are accepted; a fractional or non-numeric value makes
        // the entry skipped.
        val atMillis = (el[Fields.AT] as? JsonPrimitive)?.content?.toLongOrNull()
            ?: return null
        // pkg is trimmed before this check, so a whitespace-only package is also rejected.
        if (pkg.isEmpty()) return null
        return RawNote(
            pkg = pkg,
            app = str(Fields.APP),
            title = str(Fields.TITLE),
            text = str(Fields.TEXT),
            postedAt = atMillis,
            ongoing = bool(Fields.ONGOING),
            hidden = bool(Fields.HIDDEN),
        )
    }

    /**
     * Writes every field, even empty or false ones, so the file's shape matches what noteOf reads
     * back.
     */
    private fun noteOfJson(note: RawNote): JsonObject = buildJsonObject {
        put(Fields.PKG, note.pkg)
        put(Fields.APP, note.app)
        put(Fields.TITLE, note.title)
        put(Fields.TEXT, note.text)
        put(Fields.AT, note.postedAt)
        put(Fields.ONGOING, note.ongoing)
        put(Fields.HIDDEN, note.hidden)
    }

    private companion object {
        const val MAX_NOTES = 120
        /**
         * One hour in milliseconds (60 × 60 × 1000).
         */
        const val TTL_MS = 3_600_000L
        /**
         * isLenient lets load accept loosely formatted JSON, such as unquoted keys, rather than
         * reporting it as unreadable.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
    }

    private object Fields {
        const val NOTES = "notes"
        const val PKG = "pkg"
        const val APP = "app"
        const val TITLE = "title"
        const val TEXT = "text"
        const val AT = "atMillis"
        const val ONGOING = "ongoing"
        const val HIDDEN = "hidden"
    }
}
