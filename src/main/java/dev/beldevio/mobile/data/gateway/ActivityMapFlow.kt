/*
 * Narrows a stream of per-task activity maps to one task's activity by collecting upstream through
 * an ActivityMapCollector bound to taskId.
 */
package dev.beldevio.mobile.data.gateway

import dev.beldevio.mobile.domain.model.ActivityFlow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** taskId 過濾。 */
internal class ActivityMapFlow(
    private val upstream: Flow<Map<String, ActivityFlow?>>,
    private val taskId: String,
) : Flow<ActivityFlow?> {
    override suspend fun collect(collector: FlowCollector<ActivityFlow?>) {
        upstream.collect(ActivityMapCollector(collector, taskId))
    }
}
