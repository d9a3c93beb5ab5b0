/*
 * Applies activity updates to the detail only while the session with this id is still selected,
 * clearing loading and error, and then passes the value to settleRefetch.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.ActivityFlow
import kotlinx.coroutines.flow.FlowCollector

internal class ActivityFlowCollector(private val model: HomeViewModel, private val id: String) :
    FlowCollector<ActivityFlow> {
    override suspend fun emit(value: ActivityFlow) {
            if (model._state.value.selectedId != id) return
            model.patchDetail { d -> d.copy(flow = value, loading = false, error = null) }
            model.settleRefetch(value)
    }
}
