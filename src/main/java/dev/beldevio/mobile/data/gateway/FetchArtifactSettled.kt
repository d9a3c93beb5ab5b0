/*
 * Suspends until the wrapped deferred completes; an exceptional completion is rethrown by await.
 */
package dev.beldevio.mobile.data.gateway

import kotlinx.coroutines.CompletableDeferred

/** fetchArtifact 的 settler lambda holder。 */
internal class FetchArtifactSettled(private val wait: CompletableDeferred<Unit>) {
    suspend operator fun invoke() = wait.await()
}
