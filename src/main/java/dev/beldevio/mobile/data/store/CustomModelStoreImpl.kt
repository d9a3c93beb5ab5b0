/*
 * Keeps custom model definitions in a preferences DataStore as one JSON-encoded list of records,
 * plus a separate active id. Each write reads the current list inside one edit call, builds a new
 * list in memory, then replaces the whole JSON string there. watch() and withKey()
 * decode that same string. API keys are sealed through KeystoreBox and stored as Base64; listings
 * blank them out and only withKey() opens them. The first saved model becomes active, and the
 * active id is cleared when its record is removed.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import dev.beldevio.mobile.agent.CustomModelDef
import dev.beldevio.mobile.core.KeystoreBox
import dev.beldevio.mobile.domain.repo.CustomModelStore

import java.util.Base64

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Custom models: metadata as a JSON list in its own preferences file, API keys sealed with the
 * Keystore. Listings never carry the plaintext key (it is only decrypted by withKey()). When
 * sealing fails, the save is refused and the key is never written in plaintext.
 */
class CustomModelStoreImpl(private val context: Context) : CustomModelStore {
    // Both keys live in the same preferences file, so one edit call can update the list and the
    // active id together.
    private val keyModels = stringPreferencesKey("models_v1")
    private val keyActive = stringPreferencesKey("active_v1")
    // ignoreUnknownKeys lets stored JSON with extra fields still decode; with encodeDefaults and
    // explicitNulls off, null and default fields are left out of the stored string.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }
    private val codec = ListSerializer(ModelRecord.serializer())

    // Every DataStore emission re-decodes the full list, and each record is turned into a card
    // with an empty apiKey.
    override fun watch(): Flow<List<CustomModelDef>> =
        context.localModelStore.data.map { prefs -> read(prefs[keyModels]).map { it.card() } }

    override suspend fun upsert(def: dev.beldevio.mobile.agent.CustomModelDef) {
        runCatching { Log.e("RdProbe", "upsert read begin") }
        val current = records()
        runCatching { Log.e("RdProbe", "upsert read done n=${current.size}") }
        val existing = current.find { it.id == def.id }
        // Blank apiKey keeps the already sealed key. Only the sealed blob is ever stored; sealing
        // runs before the edit transaction and throws when the Keystore is unavailable.
        val keyBlob = when {
            def.apiKey.isNotBlank() -> seal(def.apiKey)
            existing != null -> existing.keyBlob
            else -> ""
        }
        // The previous probe verdict survives a save only while base URL, model and key are
        // unchanged; any other provider change resets the model to untested.
        val unchanged = existing != null &&
            existing.baseUrl == def.baseUrl.trim() &&
            existing.model == def.model.trim() &&
            existing.keyBlob == keyBlob
        // A blank label falls back to the model name, so label "  " with model "m1" is stored as
        // "m1".
        val record = ModelRecord(
            id = def.id,
            label = def.label.trim().ifBlank { def.model },
            baseUrl = def.baseUrl.trim(),
            model = def.model.trim(),
            contextWindow = def.contextWindow,
            supportsTasks = if (unchanged) existing?.supportsTasks else null,
            supportNote = if (unchanged) existing?.supportNote else null,
            keyBlob = keyBlob,
            billingType = def.billingType,
        )
        runCatching { Log.e("RdProbe", "upsert edit begin") }
        context.localModelStore.edit { p ->
            // A new id is appended at the end; a known id is replaced in place, so list order is kept.
            val stored = read(p[keyModels])
            val updated = if (stored.none { it.id == record.id }) stored + record
                          else stored.map { if (it.id == record.id) record else it }
            p[keyModels] = json.encodeToString(codec, updated)
            // Only fills the active id when none is set, which makes the first saved model the
            // active one.
            if (p[keyActive] == null) p[keyActive] = record.id
        }
        runCatching { Log.e("RdProbe", "upsert edit done") }
    }

    override suspend fun remove(id: String) {
        context.localModelStore.edit { p ->
            p[keyModels] = json.encodeToString(codec, read(p[keyModels]).filterNot { it.id == id })
            // Drops the active id when its record goes, so activeId() does not return the removed
            // id.
            if (p[keyActive] == id) p.remove(keyActive)
        }
    }

    // Rewrites only supportsTasks/supportNote of the matching record.
    override suspend fun patchProbe(id: String, supported: Boolean?, note: String?) {
        // The list that is rewritten is read inside the edit transaction.
        runCatching { Log.e("RdProbe", "patch edit begin") }
        context.localModelStore.edit { p ->
            p[keyModels] = json.encodeToString(codec, read(p[keyModels]).map {
                // An id that matches no record leaves the list unchanged but still rewrites it.
                if (it.id == id) it.copy(supportsTasks = supported, supportNote = note) else it
            })
        }
        runCatching { Log.e("RdProbe", "patch edit done") }
    }

    // Returns null when no active id has been set or it was cleared.
    override suspend fun activeId(): String? = context.localModelStore.data.first()[keyActive]

    override suspend fun setActive(id: String?) {
        context.localModelStore.edit { p -> if (id == null) p.remove(keyActive) else p[keyActive] = id }
    }

    /** Card definition with the decrypted API key. */
    override suspend fun withKey(id: String): dev.beldevio.mobile.agent.CustomModelDef? =
        records().find { it.id == id }?.open()

    // ── internals ──

    private suspend fun records(): List<ModelRecord> = read(context.localModelStore.data.first()[keyModels])

    // Returns an empty list for both a missing and an undecodable value, so the next write builds
    // its list from empty.
    private fun read(raw: String?): List<ModelRecord> =
        raw?.let { runCatching { json.decodeFromString(codec, it) }.getOrNull() } ?: emptyList()

    // apiKey is always blank here; hasKey only reports whether a sealed blob exists.
    private fun ModelRecord.card() = CustomModelDef(
        id = id, label = label, baseUrl = baseUrl, apiKey = "",
        model = model, contextWindow = contextWindow,
        supportsTasks = supportsTasks, supportNote = supportNote,
        hasKey = keyBlob.isNotEmpty(),
        billingType = billingType,
    )

    private fun ModelRecord.open(): dev.beldevio.mobile.agent.CustomModelDef {
        // A record without a blob is returned without calling the Keystore.
        if (keyBlob.isEmpty()) return card()
        val key = runCatching { KeystoreBox.decrypt(Base64.getDecoder().decode(keyBlob)) }.getOrNull()
        // A key that can no longer be decrypted is flagged instead of failing the build.
        return card().copy(apiKey = key ?: "", keyUnreadable = key == null)
    }

    // KeystoreBox.encrypt returning null becomes KeyStorageUnavailable, which aborts upsert before
    // its edit call, so nothing is written. On success the encrypted bytes are returned as a
    // Base64 string, the form open() decodes.
    private fun seal(plain: String): String {
        runCatching { Log.e("RdProbe", "seal begin") }
        val blob = KeystoreBox.encrypt(plain)
            ?: throw KeyStorageUnavailable(
                "这台机器现在不让我加密（系统密钥库没应答）。Key 不能明文落盘，所以这一次没保存。",
            )
        runCatching { Log.e("RdProbe", "seal done") }
        return Base64.getEncoder().encodeToString(blob)
    }
}
