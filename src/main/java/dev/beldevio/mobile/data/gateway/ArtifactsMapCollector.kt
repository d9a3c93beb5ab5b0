/*
 * Emits the artifact list stored under sessionId from each incoming map.
 */
package dev.beldevio.mobile.data.gateway

import dev.beldevio.mobile.domain.model.Artifact

import kotlinx.coroutines.flow.FlowCollector

/** sessionId 過濾收集器。 */
internal class ArtifactsMapCollector(
    private val collector: FlowCollector<List<Artifact>>,
    private val sessionId: String,
) : FlowCollector<Map<String, List<Artifact>>> {
    override suspend fun emit(value: Map<String, List<Artifact>>) {
        // orEmpty turns an absent session into an empty list, so downstream never receives null.
        collector.emit(value[sessionId].orEmpty())
    }
}
