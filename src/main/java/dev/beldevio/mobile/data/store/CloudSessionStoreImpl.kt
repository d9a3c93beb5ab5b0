/*
 * Persists one cloud login session in the rd_cloud_session preferences DataStore, keeping both
 * tokens only as Keystore-encrypted Base64 strings. save seals each token first, then writes all
 * six keys in one edit. load reads a single snapshot and rebuilds the session, or returns null if
 * the email, either token or the issue time is missing or won't decrypt. clear wipes every key at
 * once.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dev.beldevio.mobile.core.KeystoreBox
import dev.beldevio.mobile.domain.model.CloudSession
import dev.beldevio.mobile.domain.model.CloudStorageUnavailable
import dev.beldevio.mobile.domain.model.CloudTokens
import dev.beldevio.mobile.domain.repo.CloudSessionStore
import kotlinx.coroutines.flow.first
import java.util.Base64

class CloudSessionStoreImpl(private val context: Context) : CloudSessionStore {
    private val keyEmail = stringPreferencesKey("email_v1")
    private val keyDevice = stringPreferencesKey("device_v1")
    private val keyAccess = stringPreferencesKey("access_blob_v1")
    private val keyRefresh = stringPreferencesKey("refresh_blob_v1")
    private val keyIssued = longPreferencesKey("issued_at_v1")
    private val keyExpires = longPreferencesKey("expires_in_v1")

    /**
     * A stored email with an unreadable token still yields null, so callers see it as no session;
     * the stale keys stay until save or clear.
     */
    override suspend fun load(): CloudSession? {
        val prefs = context.cloudSessionStore.data.first()
        val email = prefs[keyEmail] ?: return null
        val access = open(prefs[keyAccess]) ?: return null
        val refresh = open(prefs[keyRefresh]) ?: return null
        val issued = prefs[keyIssued] ?: return null
        // A missing expiry falls back to 900 seconds instead of failing, unlike the issue time.
        val exp = prefs[keyExpires]?.toInt() ?: 900
        return CloudSession(
            email = email,
            deviceName = prefs[keyDevice] ?: "",
            tokens = CloudTokens(access, refresh, exp, issued),
        )
    }

    override suspend fun save(session: CloudSession) {
        // 先把两个会话令牌都加密好，再落盘：KeystoreBox 加不动就 Unavailable，绝不让明文进 prefs
        val sealedAccess = seal(session.tokens.accessToken)
        val sealedRefresh = seal(session.tokens.refreshToken)
        context.cloudSessionStore.edit { p ->
            p[keyEmail] = session.email
            p[keyDevice] = session.deviceName
            p[keyAccess] = sealedAccess
            p[keyRefresh] = sealedRefresh
            p[keyIssued] = session.tokens.issuedAtMs
            // Kept under a Long key and narrowed back with toInt in load.
            p[keyExpires] = session.tokens.expiresInSec.toLong()
        }
    }

    override suspend fun clear() {
        context.cloudSessionStore.edit { it.clear() }
    }

    private fun seal(plain: String): String {
        // KeystoreBox 密封失败时 encrypt 返回 null——绝不把明文 `plain` 写进磁盘。
        val bytes = KeystoreBox.encrypt(plain)
            ?: throw CloudStorageUnavailable("这台机器现在不让我加密（系统密钥库没应答）。登录凭证不能明文落盘，所以这一次没保存。")
        return Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * Null or blank input, bad Base64 and any decrypt exception all become null, which makes load
     * treat the session as absent.
     */
    private fun open(blob: String?): String? {
        if (blob.isNullOrBlank()) return null
        return runCatching { KeystoreBox.decrypt(Base64.getDecoder().decode(blob)) }.getOrNull()
    }
}
