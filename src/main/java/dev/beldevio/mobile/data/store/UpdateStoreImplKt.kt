/*
 * Declares the preferences DataStore, saved under the name rd_update, that UpdateStoreImpl reads
 * and writes through Context.
 */
@file:JvmName("UpdateStoreImplKt")

package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.updateStore: DataStore<Preferences> by preferencesDataStore(name = "rd_update")
