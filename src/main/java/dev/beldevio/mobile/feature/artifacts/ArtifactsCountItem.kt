/*
 * Renders a section label with the artifact count of the state the caller passes in.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.state.ArtifactsUiState

// Section header showing how many artifacts the current state holds.
@Composable
internal fun ArtifactsHeader(state: ArtifactsUiState) {
    // For example, three artifacts format the resource with 3, and an empty list
    // formats it with 0.
    SectionLabel(stringResource(R.string.art_section_count, state.artifacts.size))
}
