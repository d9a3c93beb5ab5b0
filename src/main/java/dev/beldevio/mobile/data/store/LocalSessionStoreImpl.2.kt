/*
 * Binds a Preferences DataStore to the Context and defines the string keys under which its entries
 * are stored.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.preferencesDataStore

private const val SESSIONS_MAX = 30
private const val ACCOUNT_MAX = 400

internal val Context.localSessionStore by preferencesDataStore(name = "rd_local_session")

internal val KEY_LEGACY = PreferencesKeys.stringKey("account_v1")
internal val KEY_HEADS = PreferencesKeys.stringKey("heads_v1")
/**
 * Builds one key per id, so id "7" gives "acc_7", and a repeated id reuses the same key.
 */
internal fun keyAccount(id: String) = PreferencesKeys.stringKey("acc_$id")
