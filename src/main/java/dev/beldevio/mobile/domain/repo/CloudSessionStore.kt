/*
 * Keeps one cloud session across app runs; load yields null when none is stored.
 */
package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.domain.model.CloudSession

/** Persistence of the cloud session. */
interface CloudSessionStore {
    suspend fun load(): CloudSession?
    suspend fun save(session: CloudSession)
    suspend fun clear()
}
