/*
 * Puts each key borrow behind a user reply. request publishes a VaultAsk through pending and
 * suspends on a CompletableDeferred. resolve or cancelPending completes that deferred. The gate
 * and the pending value are shared mutable state, and whichever side finishes first clears them.
 */
package dev.beldevio.mobile.agent

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 兔子借钥匙的关卡：每次借用都先等用户答复。
 *
 * 行为：
 *  - [request] 挂起到用户回话为止。
 *  - 一次只挂一个请求：已有请求在等时，新的直接返回 null。
 *  - [resolve] 把用户的答复交给等着的请求。
 *  - [cancelPending] 让等着的请求以 null 收场，不会挂死。
 */
class VaultBroker {
    private var gate: CompletableDeferred<String?>? = null

    private val _pending = MutableStateFlow<VaultAsk?>(null)
    val pending: StateFlow<VaultAsk?> = _pending.asStateFlow()

    /**
     * 兔子申请借用钥匙。挂起等用户答复。
     *
     * @return 用户批准后给出的 URI；用户拒绝 / 请求被取消 / 已经在等
     *         上一桩时返回 null。
     */
    suspend fun request(why: String): String? {
        if (_pending.value != null) return null // 一次只挂一个请求。
        val ask = VaultAsk(why)
        val myGate = CompletableDeferred<String?>()
        gate = myGate
        _pending.value = ask
        try {
            return myGate.await()
        } finally {
            // The identity checks leave the state alone if resolve already cleared it, so a gate
            // or ask from a later request is never wiped here.
            if (gate === myGate) gate = null
            if (_pending.value === ask) _pending.value = null
        }
    }

    /**
     * 用户答复后调用：把兔子等着的借钥匙请求收掉。
     *
     * @param uriString 批准时的 URI，拒绝或取消时传 null。
     */
    fun resolve(uriString: String?) {
        // With no request waiting this returns without effect, so a repeated or stray call changes
        // nothing.
        val g = gate ?: return
        gate = null
        _pending.value = null
        g.complete(uriString)
    }

    /**
     * 把还在等着的借钥匙请求以 null 收掉，免得永远挂在那。
     */
    fun cancelPending() {
        resolve(null)
    }
}
