/*
 * Suspends until the wrapped deferred holds a StartResult and returns it; failures propagate from
 * await.
 */
package dev.beldevio.mobile.data.gateway

import dev.beldevio.mobile.domain.repo.StartResult

import kotlinx.coroutines.CompletableDeferred

/** startTask 的 deferred await holder。 */
internal class StartTaskAwait(private val wait: CompletableDeferred<StartResult>) {
    suspend operator fun invoke(): StartResult = wait.await()
}
