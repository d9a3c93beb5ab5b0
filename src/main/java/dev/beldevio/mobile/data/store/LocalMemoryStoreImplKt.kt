/*
 * Declares the preferences DataStore that holds the serialized memory list, with one instance per
 * process through the preferencesDataStore delegate.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.localMemoryStore: DataStore<Preferences> by preferencesDataStore(name = "rd_local_memory")
