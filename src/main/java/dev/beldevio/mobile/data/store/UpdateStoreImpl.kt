/*
 * Remembers the date and version of the last install prompt as two string preferences in the
 * Context.updateStore DataStore; record writes both, and last reads both back as a pair.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dev.beldevio.mobile.domain.repo.UpdateStore
import kotlinx.coroutines.flow.first

/**
 * DataStore-backed [UpdateStore]. Persists the date + version of the last shown
 * install prompt under the dedicated `rd_update` file.
 */
class UpdateStoreImpl(private val context: Context) : UpdateStore {

    override suspend fun last(): Pair<String?, String?> {
        // One snapshot serves both keys, and each key is null until record has run.
        val prefs = context.updateStore.data.first()
        return prefs[KEY_DATE] to prefs[KEY_VERSION]
    }

    override suspend fun record(date: String, version: String) {
        // Both keys change in one edit, so a reader never sees a new date paired with an old
        // version.
        context.updateStore.edit {
            it[KEY_DATE] = date
            it[KEY_VERSION] = version
        }
    }

    companion object {
        private val KEY_DATE = stringPreferencesKey("last_prompt_date")
        private val KEY_VERSION = stringPreferencesKey("last_prompt_version")
    }
}
