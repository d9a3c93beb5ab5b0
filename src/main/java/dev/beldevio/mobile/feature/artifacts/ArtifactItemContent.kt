/*
 * Renders one artifact row. It finds the artifact's saved copy in the UI state and sends preview,
 * download and remove taps to the view model.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.runtime.Composable
import dev.beldevio.mobile.domain.model.Artifact
import dev.beldevio.mobile.state.ArtifactsUiState
import dev.beldevio.mobile.state.ArtifactsViewModel

// Row for one artifact, paired with its saved copy if there is one.
@Composable
internal fun ArtifactItem(artifact: Artifact, vm: ArtifactsViewModel, state: ArtifactsUiState) {
    // A missing id gives null, which is passed on unchanged.
    val saved = state.saved[artifact.id]
    FileRow(
        artifact,
        saved,
        { vm.preview(artifact) },
        { vm.download(artifact) },
        { vm.removeSaved(artifact) },
    )
}
