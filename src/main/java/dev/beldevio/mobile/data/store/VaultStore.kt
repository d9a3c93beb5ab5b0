/*
 * Keeps at most one vault grant as a JSON object in one file, with a single lock so load and save
 * on this instance never interleave. load rebuilds a VaultGrant and tells a missing file apart
 * from an unusable one, while current and clear just delegate to load and save.
 */
package dev.beldevio.mobile.data.store

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Single-file vault-grant store. Owns exactly one JSON document, written via tmp-then-swap,
 * and a loader that tolerates read/decode corruption.
 *
 * The document holds one grant as a single JSON object:
 *
 *  - [Fields.URI]            — `uri` (the tree-document URI string)
 *  - [Fields.LABEL]          — `label` (the human-readable vault folder name)
 *  - [Fields.AT]             — `grantedAtMillis` (Long)
 *
 * [save] with a non-null grant persists the JSON via tmp-then-swap; a `null` grant removes
 * the file. On a corrupt file [load] yields no grant + flags an `unreadable` outcome so the
 * caller can surface a re-pick.
 */
class VaultStore(private val file: File) {

    /** The three documented field names of the vault-grant JSON document. */
    private object Fields {
        const val URI = "uri"
        const val LABEL = "label"
        const val AT = "grantedAtMillis"
    }

    /** Outcome of loading the grant: the grant if readable, and whether the file was corrupt. */
    data class LoadOutcome(val grant: VaultGrant?, val unreadable: Boolean)

    // Serialises loads and saves on this single file.
    private val lock = Any()

    /** Load the grant: a missing file → no grant, no flag; a corrupt file → no grant + flag. */
    fun load(): LoadOutcome = synchronized(lock) {
        /**
         * A missing file is the normal no-grant state, not corruption.
         */
        if (!file.isFile) return LoadOutcome(grant = null, unreadable = false)
        /**
         * A read or parse failure, or valid JSON that is not an object such as an array, counts as
         * unreadable.
         */
        val obj = runCatching { json.parseToJsonElement(file.readText()) as? JsonObject }
            .getOrNull()
            ?: return LoadOutcome(grant = null, unreadable = true)
        /**
         * Only the URI is mandatory, so a blank value like "  " is treated as corrupt.
         */
        val uri = (obj[Fields.URI] as? JsonPrimitive)?.contentOrNullSafe()?.trim()?.takeIf(String::isNotEmpty)
            ?: return LoadOutcome(grant = null, unreadable = true) // corrupt — no usable URI
        val label = (obj[Fields.LABEL] as? JsonPrimitive)?.contentOrNullSafe()?.trim().orEmpty()
        /**
         * The value is read as text, so both 123 and "123" parse, while "abc" or a missing field
         * yields 0.
         */
        val grantedAt = (obj[Fields.AT] as? JsonPrimitive)?.contentOrNullSafe()?.toLongOrNull() ?: 0L
        LoadOutcome(grant = VaultGrant(uri, label, grantedAt), unreadable = false)
    }

    /** The currently remembered grant (ignoring a corrupt file), or null. */
    fun current(): VaultGrant? = load().grant

    /** Atomically persist [grant]; a `null` grant removes the file. Returns false on failure. */
    fun save(grant: VaultGrant?): Boolean = synchronized(lock) {
        if (grant == null) {
            // Returns true if the delete worked or the file is already gone, so clearing twice
            // still succeeds; an exception during delete falls through to the isFile check.
            return runCatching { file.isFile && file.delete() }.getOrElse { false } || !file.isFile
        }
        val text = buildJsonObject {
            put(Fields.URI, grant.uri)
            put(Fields.LABEL, grant.label)
            put(Fields.AT, grant.grantedAt)
        }.toString()
        runCatching {
            val parent = file.parentFile
            parent?.mkdirs()
            // tmp-then-swap: stage the full document in a same-dir tmp, then rename over the
            // live file; if the rename fails, fall back to copying the tmp into place.
            val tmp = File(parent, file.name + ".tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(file)) {
                // The fallback copy overwrites the target and then removes the staged file; any
                // I/O exception here makes save return false.
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
            true
        }.getOrElse { false }
    }

    /** Clear the remembered grant (remove the file). */
    fun clear(): Boolean = save(null)

    /**
     * JsonNull is itself a JsonPrimitive whose content is the text null, so filtering it keeps a
     * null field from reading as "null".
     */
    private fun JsonPrimitive?.contentOrNullSafe(): String? =
        if (this == null || this is JsonNull) null else content

    companion object {
        /**
         * isLenient lets load accept relaxed JSON such as unquoted keys or values.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        }
    }
}
