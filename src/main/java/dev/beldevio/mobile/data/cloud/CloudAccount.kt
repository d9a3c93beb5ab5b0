/*
 * Keeps at most one cloud account session in memory, loads it once from the session store, and
 * publishes each change through a state flow for the UI. Login exchanges a verification code for
 * tokens and saves the resulting session. Logout tells the server, then clears the store and
 * memory whatever happens. Account GETs go through get, which holds a mutex, refreshes tokens
 * before they expire or after one AUTH_EXPIRED reply, and replays the request once.
 */
package dev.beldevio.mobile.data.cloud

import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.domain.model.AuthCall
import dev.beldevio.mobile.domain.model.Captcha
import dev.beldevio.mobile.domain.model.CloudError
import dev.beldevio.mobile.domain.model.CloudGet
import dev.beldevio.mobile.domain.model.CloudSession
import dev.beldevio.mobile.domain.model.CloudSubscription
import dev.beldevio.mobile.domain.model.CloudUsage
import dev.beldevio.mobile.domain.repo.CloudAuth
import dev.beldevio.mobile.domain.repo.CloudSessionStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 云端账号会话的唯一值班人。
 *
 * 会话的三条疆界：**内存里最多一份**、**刷新在门口排队**（只刷一次）、
 * **本地持久**（首次登录盘写不进去 = 没登录）。
 */
class CloudAccount(
    private val auth: CloudAuth,
    private val store: CloudSessionStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** 内存里最多一份的那份原件。读它之前先 [restore]。 */
    private var session: CloudSession? = null
    /**
     * Set once the store has been read, so a failed load is never retried and the store is read
     * at most once per instance.
     */
    private var restored = false

    /** 刷新和读都在这把锁里排队。 */
    private val gate = Mutex()
    /** 读盘恢复在这把锁里排队。 */
    private val restoreGate = Mutex()

    /**
     * Every assignment to session is followed by the same value here, so collectors always see
     * what is in memory.
     */
    private val _state = MutableStateFlow<CloudSession?>(null)
    /** 界面看见的就是这一格。 */
    val state: StateFlow<CloudSession?> = _state.asStateFlow()

    /** 读盘恢复会话，只做一次；读失败按没有会话处理。 */
    suspend fun restore() {
        if (restored) return
        restoreGate.withLock {
            if (restored) return
            // Any exception from load counts as having no session.
            session = runCatching { store.load() }.getOrNull()
            _state.value = session
            restored = true
        }
    }

    suspend fun captcha(): AuthCall<Captcha> = auth.captcha()

    suspend fun requestCode(email: String, captchaId: String, captchaAnswer: String): AuthCall<Unit> =
        auth.requestCode(email, captchaId, captchaAnswer)

    /**
     * 验证码换会话。
     *
     * 会话写不进去回 [AuthCall.Failed] 而不是抛。
     */
    suspend fun login(email: String, code: String, deviceName: String): AuthCall<CloudSession> =
        when (val r = auth.verify(email.trim(), code, deviceName)) {
            is AuthCall.Failed -> r
            is AuthCall.Ok -> {
                // The stored email is trimmed and lowercased, but verify receives the trimmed
                // email with its original case.
                val s = CloudSession(
                    email = email.trim().lowercase(),
                    deviceName = deviceName,
                    tokens = r.value,
                )
                try {
                    // Only when no session existed before does a save failure escape persist.
                    // Login then returns Failed with http 0 and code STORAGE. If an older session
                    // is present, the failure is logged and the new session is kept in memory.
                    persist(s)
                    AuthCall.Ok(s)
                } catch (e: IllegalStateException) {
                    AuthCall.Failed(CloudError(0, "STORAGE", e.message ?: "这一次没存住", null, null))
                }
            }
        }

    /**
     * 先在云端销会话，再清本地。销失败只记日志，仍然清本地。
     */
    suspend fun logout() = gate.withLock {
        val held = session
        if (held != null) {
            try {
                // Any Throwable from the server call is only logged, so local clearing always
                // follows.
                auth.logout(held.tokens.refreshToken)
            } catch (e: Throwable) {
                FrameLog.note("登出通知没送到（本地已清）：${e.javaClass.simpleName}")
            }
        }
        // A failing clear is ignored and memory is still emptied.
        runCatching { store.clear() }
        session = null
        _state.value = null
    }

    suspend fun subscription(): AuthCall<CloudSubscription> =
        when (val r = get("subscription")) {
            is CloudGet.Failed -> AuthCall.Failed(r.error)
            is CloudGet.Ok -> parseSubscription(r.body)?.let { AuthCall.Ok(it) }
                ?: AuthCall.Failed(CloudError(200, "", "订阅信息读不懂，下拉重试", null, null))
        }

    suspend fun usage(): AuthCall<CloudUsage> =
        when (val r = get("usage")) {
            is CloudGet.Failed -> AuthCall.Failed(r.error)
            is CloudGet.Ok -> parseUsage(r.body)?.let { AuthCall.Ok(it) }
                ?: AuthCall.Failed(CloudError(200, "", "用量信息读不懂，下拉重试", null, null))
        }

    /**
     * 云端账号的 GET（订阅/用量是这种）。进了门口才动内存。
     *
     * 取到一份快过期的，先换令牌再动；401 AUTH_EXPIRED 说明"快过期"判错了，换完重放一次，
     * 只这一次。SESSION_LIMIT_EXCEEDED 时清本地。
     */
    suspend fun get(path: String): CloudGet {
        restore()
        // Checked before taking the lock so callers without a session never queue. The check is
        // repeated inside because a queued caller may find the session already cleared.
        if (session == null) return CloudGet.Failed(CloudError(0, "NO_SESSION", "还没登录", null, null))
        gate.withLock {
            // 进门前重读一次——排队的这几秒里，值班人可能已经刷过了。
            var cur = session ?: return CloudGet.Failed(CloudError(0, "NO_SESSION", "还没登录", null, null))
            if (shouldRefresh(cur.tokens.issuedAtMs, cur.tokens.expiresInSec, now())) {
                when (val r = refreshLocked(cur)) {
                    is AuthCall.Failed -> return CloudGet.Failed(r.error)
                    is AuthCall.Ok -> cur = r.value
                }
            }
            val first = auth.get(path, cur.tokens.accessToken)
            // Any non-Failed result is returned unchanged.
            val retry = first as? CloudGet.Failed ?: return first
            if (retry.error.http == 401 && retry.error.code == "AUTH_EXPIRED") {
                // Only one replay is made. Its result is returned as-is, even if it is another
                // 401.
                return when (val r = refreshLocked(cur)) {
                    is AuthCall.Failed -> CloudGet.Failed(r.error)
                    is AuthCall.Ok -> auth.get(path, r.value.tokens.accessToken)
                }
            }
            // The failure is still returned after local state is cleared.
            if (retry.error.code == "SESSION_LIMIT_EXCEEDED") clearLocal()
            return first
        }
    }

    /**
     * 持锁时换令牌。
     *
     * 等锁期间会话若已被换过，直接用新的，不再拿旧的刷新令牌去换。
     * 刷新失败且判定会话已终结时清本地。
     */
    private suspend fun refreshLocked(stale: CloudSession): AuthCall<CloudSession> {
        // This local shadows the clock. If memory holds a different access token, another caller
        // already refreshed and its session is reused. If memory is empty, the stale refresh token
        // is still sent.
        val now = session
        if (now != null && now.tokens.accessToken != stale.tokens.accessToken) {
            return AuthCall.Ok(now) // 值班人已经换过了，用它的果。
        }
        return when (val r = auth.refresh(stale.tokens.refreshToken)) {
            is AuthCall.Failed -> {
                if (refreshFailureEndsSession(r.error)) clearLocal()
                AuthCall.Failed(r.error)
            }
            is AuthCall.Ok -> {
                // copy keeps the email and device name and replaces only the tokens.
                val next = stale.copy(tokens = r.value)
                persist(next)
                AuthCall.Ok(next)
            }
        }
    }

    /** 写盘失败时：还没有会话就照抛；已有会话则只记日志，内存仍收下新会话。 */
    private suspend fun persist(s: CloudSession) {
        try {
            store.save(s)
        } catch (e: IllegalStateException) {
            FrameLog.note("会话落盘没成（内存已收新凭据，重启后要重登）：${e.message}")
            // On this path session stays unset and the exception reaches login.
            if (session == null) throw e
        }
        session = s
        _state.value = s
    }

    /** 清本地会话；存储清除失败也照样清内存。 */
    private suspend fun clearLocal() {
        runCatching { store.clear() }
        session = null
        _state.value = null
    }
}
