/*
 * Lets one coroutine suspend on a yes-or-no permission answer while observers watch `pending`.
 * `request` publishes the ask and waits on a deferred held in `gate`; `resolve` or
 * `cancelPending`, called from elsewhere, clears both and completes that deferred.
 */
package dev.beldevio.mobile.agent

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds at most one pending permission ask and suspends the asker until
 * [resolve] or [cancelPending] answers it.
 */
class PermissionBroker {
    private val _pending = MutableStateFlow<PermissionAsk?>(null)

    /** Non-null while a [request] is waiting on [resolve]. */
    val pending: StateFlow<PermissionAsk?> = _pending.asStateFlow()

    /**
     * Belongs to the current request only; `resolve` nulls it before completing, so a repeated
     * `resolve` does nothing.
     */
    private var gate: CompletableDeferred<Boolean>? = null

    /**
     * Publishes [ask] to [pending] and suspends until [resolve] or
     * [cancelPending] completes it, then clears [pending].
     *
     * Returns `false` at once, without asking, if another ask is still
     * pending. The cleanup in `finally` also runs when the wait fails or
     * is cancelled.
     */
    suspend fun request(ask: PermissionAsk): Boolean {
        if (_pending.value != null) return false
        val deferred = CompletableDeferred<Boolean>()
        gate = deferred
        _pending.value = ask
        return try {
            deferred.await()
        } finally {
            // Identity checks stop this cleanup, which may run after a newer `request` has
            // started, from clearing that newer gate or ask.
            if (gate === deferred) gate = null
            if (_pending.value === ask) _pending.value = null
        }
    }

    /** Answers the pending ask, if there is one. */
    fun resolve(granted: Boolean) {
        val g = gate ?: return
        gate = null
        _pending.value = null
        g.complete(granted)
    }

    /** Denies the pending ask, if there is one. */
    fun cancelPending() = resolve(granted = false)
}
