/*
 * Replaces the detail's artifact list with each emitted list, and ignores emissions once another
 * session, or none, is selected.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.Artifact
import kotlinx.coroutines.flow.FlowCollector

internal class ArtifactsCollector(private val model: HomeViewModel, private val id: String) :
    FlowCollector<List<Artifact>> {
    override suspend fun emit(value: List<Artifact>) {
            if (model._state.value.selectedId != id) return
            model.patchDetail { d -> d.copy(artifacts = value) }
    }
}
