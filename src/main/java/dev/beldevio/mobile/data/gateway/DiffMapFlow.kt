/*
 * Narrows a stream of per-task diff maps to one task's diff by collecting upstream through a
 * DiffMapCollector bound to taskId.
 */
package dev.beldevio.mobile.data.gateway

import dev.beldevio.mobile.domain.model.CodeDiff

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** taskId 過濾。 */
internal class DiffMapFlow(
    private val upstream: Flow<Map<String, CodeDiff?>>,
    private val taskId: String,
) : Flow<CodeDiff?> {
    override suspend fun collect(collector: FlowCollector<CodeDiff?>) {
        upstream.collect(DiffMapCollector(collector, taskId))
    }
}
