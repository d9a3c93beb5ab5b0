/*
 * Emits the diff under taskId for every incoming map; an absent task yields null, the same as a
 * stored null entry.
 */
package dev.beldevio.mobile.data.gateway

import dev.beldevio.mobile.domain.model.CodeDiff

import kotlinx.coroutines.flow.FlowCollector

/** taskId 過濾收集器。 */
internal class DiffMapCollector(
    private val collector: FlowCollector<CodeDiff?>,
    private val taskId: String,
) : FlowCollector<Map<String, CodeDiff?>> {
    override suspend fun emit(value: Map<String, CodeDiff?>) {
        collector.emit(value[taskId])
    }
}
