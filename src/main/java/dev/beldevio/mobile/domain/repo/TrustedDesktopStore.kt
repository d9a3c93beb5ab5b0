/*
 * Declares suspending operations over a persisted list of trusted desktops, keyed by the
 * edPublicB64 string that forget and isTrusted take.
 */
package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.domain.model.TrustedDesktop

/** The trusted-desktops preference store. */
interface TrustedDesktopStore {
    suspend fun load(): List<TrustedDesktop>

    suspend fun confirm(desktop: TrustedDesktop)

    suspend fun forget(edPublicB64: String)

    suspend fun clear()

    suspend fun isTrusted(edPublicB64: String): Boolean
}
