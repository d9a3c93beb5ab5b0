@file:JvmName("TrustedDesktopStoreImplKt")

package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** Trusted-desktop allowlist, keyed by the desktop's public key. */
internal val Context.trustedDesktopStore by preferencesDataStore(name = "rd_trusted_desktops")
