/*
 * Keeps only the size of each emitted confirmation list as the state's pendingConfirmations, so an
 * empty list sets it to zero.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.Confirmation
import kotlinx.coroutines.flow.FlowCollector

private class ConfirmationsCollector(private val model: HomeViewModel) :
    FlowCollector<List<Confirmation>> {
    override suspend fun emit(value: List<Confirmation>) {
            model._state.value = model._state.value.copy(pendingConfirmations = value.size)
    }
}
