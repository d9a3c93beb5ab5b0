/*
 * Persists the agent's rule list as one JSON document, converting between Rule objects and JSON
 * trees by hand. load reads the file, passes each element of the rules array through the
 * element-to-Rule ruleOf, and counts the entries it rejects. save serialises every rule through
 * the Rule-to-object ruleOf and writes a temp file before moving it into place. upsert, setEnabled
 * and remove each call all(), change the list in memory and pass the whole result to save, holding
 * the lock across the read and the save.
 */
package dev.beldevio.mobile.data.store

import dev.beldevio.mobile.agent.Rule
import dev.beldevio.mobile.agent.TriggerKind
import dev.beldevio.mobile.agent.parseActionKind
import dev.beldevio.mobile.agent.parseChargeSide
import dev.beldevio.mobile.agent.parseTriggerKind
import java.io.File
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One JSON file holding the agent's rule table in a single `rules` array; a save writes a temp
 * file and renames it over the target.
 *
 *         {"rules":[ { "id":3,
 *                      "name":"Morning level",
 *                      "enabled":true,
 *                      "trigger":"time", "chargeSide":null, "appPackage":null, "keyword":null,
 *                      "minuteOfDay":540, "action":"notify", "actionText":"Report level",
 *                      "createdAtMillis":0, "lastFiredAtMillis":0, "firedCount":0 }, ... ] }
 *
 * Enums are stored by their lowercased `name` and read back via the trigger/action/chargeSide
 * parsers, and a null `chargeSide`/`appPackage`/`keyword`/`minuteOfDay` is written as an explicit
 * JSON null. Loads skip any individually malformed rule so one bad entry doesn't lose the rest.
 * A missing/unreadable file is a clean empty list, never a crash.
 */
class RuleStore(private val file: File) {

    /**
     * A monitor for this instance only; two RuleStore objects on the same file do not share it.
     */
    private val lock = Any()

    /**
     * Result of a [load]: the rules that parsed cleanly, how many entries were dropped as malformed,
     * and whether the file itself was unreadable/unparseable (distinct from "genuinely has no
     * rules" — a corrupt file is [unreadable] with an empty list).
     */
    data class LoadOutcome(val rules: List<Rule>, val skipped: Int, val unreadable: Boolean)

    /** Read every stored rule, skipping malformed entries; never throws. */
    fun all(): List<Rule> = load().rules

    /**
     * Read every stored rule plus diagnostics. `rules` are parsed defensively — a structurally
     * incomplete or out-of-domain entry (missing id/trigger/action/enabled, unknown enum, charge
     * without a resolved side, time with no valid minuteOfDay) is dropped and counted in `skipped`.
     * A missing file is a clean first run (`unreadable=false`); an unreadable/corrupt file, a
     * non-object root or a missing `rules` array is `unreadable=true` (and empty). Never throws.
     */
    fun load(): LoadOutcome = synchronized(lock) {
        // A path that does not exist, or that is a directory, counts as an empty first run rather
        // than a corrupt file.
        if (!file.isFile) return LoadOutcome(emptyList(), 0, unreadable = false)
        // A read failure or JSON syntax error is caught, and a root that parses but is an array or
        // primitive fails the cast; both give unreadable=true.
        val root = runCatching { json.parseToJsonElement(file.readText()) as? JsonObject }
            .getOrNull() ?: return LoadOutcome(emptyList(), 0, unreadable = true)
        // A root object with no rules key, or whose rules value is not an array, is also
        // unreadable rather than empty.
        val arr = root[Fields.RULES] as? JsonArray ?: return LoadOutcome(emptyList(), 0, unreadable = true)
        val rules = ArrayList<Rule>(arr.size)
        var skipped = 0
        // Each element is judged on its own and order is kept. For example, an array of five where
        // one entry lacks an id gives four rules and skipped=1.
        for (e in arr) {
            val r = ruleOf(e)
            if (r != null) rules.add(r) else skipped++
        }
        LoadOutcome(rules, skipped, unreadable = false)
    }

    /**
     * Overwrite the whole table with [rules] via temp-then-rename. Returns false if the write failed.
     */
    fun save(rules: List<Rule>): Boolean = synchronized(lock) {
        // The body is fully serialised before any file is touched. An empty list writes
        // {"rules":[]}.
        val body = JsonObject(mapOf(Fields.RULES to JsonArray(rules.map { ruleOf(it) }))).toString()
        runCatching {
            file.parentFile?.mkdirs()
            // The temp file sits beside the target, so the rename stays within one directory. A
            // leftover .tmp is simply overwritten by writeText.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(body)
            // Any exception in these steps, including one from copyTo, makes save return false
            // through getOrDefault.
            if (tmp.renameTo(file)) {
                true
            } else {
                // Rename failed: copy the temp file over the target instead.
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
                true
            }
        }.getOrDefault(false)
    }

    /** Insert or replace a single rule by id (read-modify-write the whole table). */
    fun upsert(rule: Rule): Boolean = synchronized(lock) {
        // Replacing drops every rule with the same id and appends the new one, so an updated rule
        // moves to the end of the table. Entries that load skipped are not in this list and are
        // not written back.
        val without = all().filter { it.id != rule.id }
        save(without + rule)
    }

    /** Enable/disable one rule; returns the updated rule, or null if it doesn't exist or the save failed. */
    fun setEnabled(id: Int, enabled: Boolean): Rule? = synchronized(lock) {
        val current = all()
        val existing = current.firstOrNull { it.id == id } ?: return null
        val updated = existing.copy(enabled = enabled)
        // Only matching entries are swapped, so the table keeps its order. Duplicate ids would all
        // become the same updated copy.
        if (save(current.map { if (it.id == id) updated else it })) updated else null
    }

    /** Remove one rule by id; returns it, or null if it wasn't present or the save failed. */
    fun remove(id: Int): Rule? = synchronized(lock) {
        val current = all()
        val existing = current.firstOrNull { it.id == id } ?: return null
        // The filter drops every entry with this id, but only the first match is returned.
        if (save(current.filter { it.id != id })) existing else null
    }

    /**
     * Returns null for anything counted as skipped. The checks run as id, trigger, action,
     * enabled, then the charge and time rules, and the first failure rejects the entry.
     */
    private fun ruleOf(el: JsonElement): Rule? {
        val o = el as? JsonObject ?: return null
        val id = intOf(o[Fields.ID]) ?: return null
        val trigger = parseTriggerKind((o[Fields.TRIGGER] as? JsonPrimitive)?.contentOrNullSafe()) ?: return null
        val action = parseActionKind((o[Fields.ACTION] as? JsonPrimitive)?.contentOrNullSafe()) ?: return null
        // Side may be absent; a charge rule without one is rejected below.
        val side = parseChargeSide((o[Fields.SIDE] as? JsonPrimitive)?.contentOrNullSafe())
        val minute = intOf(o[Fields.MINUTE])
        // enabled is required; a charge rule needs a resolved side and a time rule a valid minuteOfDay.
        val enabled = (o[Fields.ENABLED] as? JsonPrimitive)?.contentOrNullSafe()?.toBooleanStrictOrNull()
            ?: return null
        if (trigger == TriggerKind.CHARGE && side == null) return null
        // A minuteOfDay of 0 or 1439 passes, while 1440 or -1 rejects the rule. For other triggers
        // minuteOfDay is stored without any range check.
        if (trigger == TriggerKind.TIME && (minute == null || minute !in 0..1439)) return null
        // Optional fields fall back to defaults: a missing name or actionText becomes an empty
        // string, a blank appPackage or keyword becomes null, and missing timestamps and count
        // become 0.
        return Rule(
            id = id,
            name = (o[Fields.NAME] as? JsonPrimitive)?.contentOrNullSafe().orEmpty(),
            enabled = enabled,
            trigger = trigger,
            chargeSide = side,
            appPackage = (o[Fields.APP] as? JsonPrimitive)?.contentOrNullSafe()?.takeIf { it.isNotBlank() },
            keyword = (o[Fields.KEYWORD] as? JsonPrimitive)?.contentOrNullSafe()?.takeIf { it.isNotBlank() },
            minuteOfDay = minute,
            action = action,
            actionText = (o[Fields.ACTION_TEXT] as? JsonPrimitive)?.contentOrNullSafe().orEmpty(),
            createdAtMillis = longOf(o[Fields.CREATED]) ?: 0L,
            lastFiredAtMillis = longOf(o[Fields.LAST]) ?: 0L,
            firedCount = intOf(o[Fields.COUNT]) ?: 0,
        )
    }

    /**
     * Writes every key on each save, using JSON null for absent optional values, so the file's
     * shape does not depend on which fields a rule has.
     */
    private fun ruleOf(rule: Rule): JsonObject = buildJsonObject {
        put(Fields.ID, rule.id)
        put(Fields.NAME, rule.name)
        put(Fields.ENABLED, rule.enabled)
        // Lowercasing uses Locale.ROOT so the output does not vary with the device language; for
        // example, CHARGE becomes "charge".
        put(Fields.TRIGGER, rule.trigger.name.lowercase(Locale.ROOT))
        putJson(Fields.SIDE, rule.chargeSide?.name?.lowercase(Locale.ROOT))
        putJson(Fields.APP, rule.appPackage)
        putJson(Fields.KEYWORD, rule.keyword)
        val minute = rule.minuteOfDay
        // putJson only takes strings, so the nullable Int needs its own null branch.
        if (minute != null) put(Fields.MINUTE, minute) else put(Fields.MINUTE, JsonNull)
        put(Fields.ACTION, rule.action.name.lowercase(Locale.ROOT))
        put(Fields.ACTION_TEXT, rule.actionText)
        put(Fields.CREATED, rule.createdAtMillis)
        put(Fields.LAST, rule.lastFiredAtMillis)
        put(Fields.COUNT, rule.firedCount)
    }

    // Writes an explicit JSON null when the value is absent.
    private fun JsonObjectBuilder.putJson(key: String, value: String?) {
        if (value == null) put(key, JsonNull) else put(key, value)
    }

    /**
     * Reads the primitive's text, so both the number 3 and the string "3" give 3. A value of 3.5,
     * one beyond Int range, or a non-number gives null.
     */
    private fun intOf(el: JsonElement?): Int? =
        (el as? JsonPrimitive)?.contentOrNullSafe()?.toIntOrNull()

    private fun longOf(el: JsonElement?): Long? =
        (el as? JsonPrimitive)?.contentOrNullSafe()?.toLongOrNull()

    // JSON null yields null instead of the literal "null" content.
    private fun JsonPrimitive.contentOrNullSafe(): String? =
        if (this !is JsonNull) content else null

    /**
     * These key names are shared by the reader and the writer. Renaming one changes the file
     * format, and existing files would then read that field as missing.
     */
    private object Fields {
        const val RULES = "rules"
        const val ID = "id"
        const val NAME = "name"
        const val ENABLED = "enabled"
        const val TRIGGER = "trigger"
        const val SIDE = "chargeSide"
        const val APP = "appPackage"
        const val KEYWORD = "keyword"
        const val MINUTE = "minuteOfDay"
        const val ACTION = "action"
        const val ACTION_TEXT = "actionText"
        const val CREATED = "createdAtMillis"
        const val LAST = "lastFiredAtMillis"
        const val COUNT = "firedCount"
    }

    private companion object {
        /**
         * isLenient lets the parser accept looser syntax, such as unquoted strings, instead of
         * reporting the file as unreadable.
         */
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
