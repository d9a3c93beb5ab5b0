/*
 * Passes on the entry stored under taskId from each incoming map.
 */
package dev.beldevio.mobile.data.gateway

import dev.beldevio.mobile.domain.model.ActivityFlow

import kotlinx.coroutines.flow.FlowCollector

/** taskId 過濾收集器。 */
internal class ActivityMapCollector(
    private val collector: FlowCollector<ActivityFlow?>,
    private val taskId: String,
) : FlowCollector<Map<String, ActivityFlow?>> {
    override suspend fun emit(value: Map<String, ActivityFlow?>) {
        // Emits once per map, even if the entry is unchanged; a missing key yields null, just like
        // a stored null.
        collector.emit(value[taskId])
    }
}
