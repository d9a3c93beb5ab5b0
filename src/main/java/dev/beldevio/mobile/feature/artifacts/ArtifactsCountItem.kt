/*
 * Renders a section label with the artifact count, read from a Compose State that the caller
 * supplies.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.state.ArtifactsUiState

// Section header showing how many artifacts the current state holds.
private class ArtifactsCountItem(
    private val state: State<ArtifactsUiState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Reading state.value here subscribes this composable, so the label recomposes when the
        // list changes. For example, three artifacts format the resource with 3, and an empty list
        // formats it with 0.
        SectionLabel(stringResource(R.string.art_section_count, state.value.artifacts.size))
    }
}
