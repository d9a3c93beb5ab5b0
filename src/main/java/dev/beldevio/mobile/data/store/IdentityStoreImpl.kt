/*
 * Keeps one paired identity as a JSON string under a single preferences key. load parses that
 * string and rebuilds the identity only when every required field is present and non-blank and the
 * session key decodes to 32 bytes; otherwise it returns null. save overwrites the whole string,
 * and clear removes it, after which load returns null.
 */
package dev.beldevio.mobile.data.store

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import dev.beldevio.mobile.core.Crypto
import dev.beldevio.mobile.domain.model.PairedIdentity
import dev.beldevio.mobile.domain.repo.IdentityStore

import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Persists [PairedIdentity] in a single JSON blob inside a DataStore Preferences file.
 */
class IdentityStoreImpl(private val context: Context) : IdentityStore {

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    override suspend fun load(): PairedIdentity? {
        val prefs = context.identityStore.data.first()
        val raw = prefs[KEY] ?: return null
        // Text that fails to parse, or a root that is not an object such as an array, yields null
        // instead of throwing.
        val obj = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return null
        // Missing keys, nested objects or arrays, JSON null and blank strings all count as absent.
        fun str(key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

        // The seven key and session fields abort loading with null when absent. The name, URL and
        // nonce fall back to empty strings, and pairedAt falls back to 0.
        val identity = PairedIdentity(
            phoneEdPublicB64 = str("edPub") ?: return null,
            phoneEdPrivateB64 = str("edPri") ?: return null,
            phoneKhPublicB64 = str("khPub") ?: return null,
            phoneKhPrivateB64 = str("khPri") ?: return null,
            desktopEdPublicB64 = str("deskEd") ?: return null,
            desktopKhPublicB64 = str("deskKh") ?: return null,
            sessionKeyB64 = str("session") ?: return null,
            desktopName = str("deskName").orEmpty(),
            lanUrl = str("lanUrl").orEmpty(),
            pairedAt = (obj["pairedAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
            pairingNonceB64 = str("pairingNonce").orEmpty(),
        )
        // Reject records whose session key does not decode to exactly 32 bytes
        runCatching { Crypto.b64d(identity.sessionKeyB64).size == 32 }
            .getOrNull()
            ?.let { if (!it) return null } ?: return null
        // Reached only if decoding succeeded with exactly 32 bytes. A throwing decode or a 16-byte
        // result both return null above.
        return identity
    }

    override suspend fun save(identity: PairedIdentity) {
        // These keys must match the ones load reads; renaming one leaves previously saved
        // identities unreadable. pairedAt is written as a JSON number so that longOrNull can read
        // it back.
        val payload = JsonObject(mapOf(
            "edPub" to kotlinx.serialization.json.JsonPrimitive(identity.phoneEdPublicB64),
            "edPri" to kotlinx.serialization.json.JsonPrimitive(identity.phoneEdPrivateB64),
            "khPub" to kotlinx.serialization.json.JsonPrimitive(identity.phoneKhPublicB64),
            "khPri" to kotlinx.serialization.json.JsonPrimitive(identity.phoneKhPrivateB64),
            "deskEd" to kotlinx.serialization.json.JsonPrimitive(identity.desktopEdPublicB64),
            "deskKh" to kotlinx.serialization.json.JsonPrimitive(identity.desktopKhPublicB64),
            "session" to kotlinx.serialization.json.JsonPrimitive(identity.sessionKeyB64),
            "deskName" to kotlinx.serialization.json.JsonPrimitive(identity.desktopName),
            "lanUrl" to kotlinx.serialization.json.JsonPrimitive(identity.lanUrl),
            "pairedAt" to kotlinx.serialization.json.JsonPrimitive(identity.pairedAt),
            "pairingNonce" to kotlinx.serialization.json.JsonPrimitive(identity.pairingNonceB64),
        ))
        // Replaces any earlier blob in a single edit, so nothing merges with old fields.
        context.identityStore.edit { it[KEY] = payload.toString() }
    }

    override suspend fun clear() {
        context.identityStore.edit { it.remove(KEY) }
    }

    companion object {
        /**
         * This single key is shared by load, save and clear.
         */
        private val KEY = stringPreferencesKey("paired_identity_v1")
    }
}
