@file:JvmName("IdentityStoreImplKt")

package dev.beldevio.mobile.data.store

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

/** Preferences DataStore holding the paired identity. */
internal val Context.identityStore by preferencesDataStore(name = "rd_identity")
