/*
 * Keeps one paired desktop identity across app runs; load yields null until one is saved.
 */
package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.domain.model.PairedIdentity

/** Persistence of the paired desktop identity. */
interface IdentityStore {
    suspend fun load(): PairedIdentity?
    suspend fun save(identity: PairedIdentity)
    suspend fun clear()
}
