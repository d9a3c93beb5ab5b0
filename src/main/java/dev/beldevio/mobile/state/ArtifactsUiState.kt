package dev.beldevio.mobile.state

import dev.beldevio.mobile.data.store.SavedArtifact
import dev.beldevio.mobile.domain.model.Artifact

/**
 * Artifacts list state: preview sheet, save feedback note and the index of
 * saved artifacts.
 */
data class ArtifactsUiState(
    val artifacts: List<Artifact> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    /** The in-app preview sheet. */
    val preview: ArtifactPreview? = null,
    /** Transient save/export feedback. */
    val note: String? = null,
    /** filename → where it was saved. */
    val saved: Map<String, SavedArtifact> = emptyMap()
)
