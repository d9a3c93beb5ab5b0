/*
 * Narrows a stream of per-session artifact maps to one session's list by collecting upstream
 * through an ArtifactsMapCollector bound to sessionId.
 */
package dev.beldevio.mobile.data.gateway

import dev.beldevio.mobile.domain.model.Artifact

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** sessionId 過濾。 */
internal class ArtifactsMapFlow(
    private val upstream: Flow<Map<String, List<Artifact>>>,
    private val sessionId: String,
) : Flow<List<Artifact>> {
    override suspend fun collect(collector: FlowCollector<List<Artifact>>) {
        upstream.collect(ArtifactsMapCollector(collector, sessionId))
    }
}
