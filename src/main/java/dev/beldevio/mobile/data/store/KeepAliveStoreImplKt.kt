/*
 * Declares the preferences DataStore that holds the keep-alive flag, with one instance per process
 * through the preferencesDataStore delegate.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.keepAliveStore: DataStore<Preferences> by preferencesDataStore(name = "rd_keep_alive")
