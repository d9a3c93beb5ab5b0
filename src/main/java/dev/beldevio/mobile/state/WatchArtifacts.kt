/*
 * Suspends for as long as the gateway's artifact stream for one id is collected.
 */
package dev.beldevio.mobile.state

/** Collects the artifact stream for [id] with a collector bound to this view model. */
internal suspend fun HomeViewModel.watchArtifacts(id: String) {
    gateway.artifacts(id).collect(ArtifactsCollector(this@watchArtifacts, id))
}
