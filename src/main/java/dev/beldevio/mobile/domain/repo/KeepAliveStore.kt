/*
 * Holds one on/off preference, read as a flow and written through setEnabled.
 */
package dev.beldevio.mobile.domain.repo

import kotlinx.coroutines.flow.Flow

/** Preference: keep the foreground service alive. */
interface KeepAliveStore {
    fun enabled(): Flow<Boolean>
    suspend fun setEnabled(on: Boolean)
}
