/*
 * Stores each emitted code diff in the detail, and drops it once the selection has moved away from
 * this id.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.CodeDiff
import kotlinx.coroutines.flow.FlowCollector

internal class DiffCollector(private val model: HomeViewModel, private val id: String) :
    FlowCollector<CodeDiff> {
    override suspend fun emit(value: CodeDiff) {
            if (model._state.value.selectedId != id) return
            model.patchDetail { d -> d.copy(diff = value) }
    }
}
