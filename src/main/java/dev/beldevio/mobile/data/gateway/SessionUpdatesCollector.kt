/*
 * Flattens each list of session summaries into single emissions in list order; an empty list emits
 * nothing downstream.
 */
package dev.beldevio.mobile.data.gateway

import dev.beldevio.mobile.domain.model.SessionSummary

import kotlinx.coroutines.flow.FlowCollector

/** sessionUpdates 逐筆轉發收集器。 */
internal class SessionUpdatesCollector(
    private val downstream: FlowCollector<SessionSummary>,
) : FlowCollector<List<SessionSummary>> {
    override suspend fun emit(value: List<SessionSummary>) {
        for (it in value) downstream.emit(it)
    }
}
