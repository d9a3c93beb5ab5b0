/*
 * Stores a single on/off flag in a preferences DataStore. enabled streams its value, and
 * setEnabled overwrites it.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import dev.beldevio.mobile.domain.repo.KeepAliveStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class KeepAliveStoreImpl(private val context: Context) : KeepAliveStore {

    /**
     * A missing key reads as true, so the flag counts as on until setEnabled(false) is first
     * written.
     */
    override fun enabled(): Flow<Boolean> = context.keepAliveStore.data.map { it[KEY] ?: true }

    override suspend fun setEnabled(on: Boolean) {
        context.keepAliveStore.edit { it[KEY] = on }
    }

    private companion object {
        val KEY = booleanPreferencesKey("keep_alive")
    }
}
