/*
 * Renders one artifact row by index. It takes the artifact from a fixed list, finds its saved copy
 * in the observed UI state, and sends preview, download and remove taps to the view model.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import dev.beldevio.mobile.domain.model.Artifact
import dev.beldevio.mobile.state.ArtifactsUiState
import dev.beldevio.mobile.state.ArtifactsViewModel

// Row for one artifact, paired with its saved copy if there is one.
class ArtifactItemContent(
    private val items: List<Artifact>,
    private val vm: ArtifactsViewModel,
    private val state: State<ArtifactsUiState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The index is expected to come from this same captured list; an index past its end
        // throws.
        val artifact = items[i]
        // Reading state.value makes the row recompose when saved copies change. A missing id gives
        // null, which is passed on unchanged.
        val saved = state.value.saved[artifact.id]
        FileRow(
            artifact,
            saved,
            { vm.preview(artifact) },
            { vm.download(artifact) },
            { vm.removeSaved(artifact) },
        )
    }
}
