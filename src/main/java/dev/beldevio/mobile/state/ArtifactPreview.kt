/*
 * Models the preview sheet as exactly one of three cases, each carrying its artifact, so any state
 * can still name which artifact the sheet concerns.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.Artifact

/**
 * Artifact in-app preview sheet state. [Text] = loaded body (truncated flag =
 * body was cut short); [Unavailable] = the reason it can't be shown.
 */
sealed interface ArtifactPreview {
    data class Loading(val artifact: Artifact) : ArtifactPreview
    data class Text(val artifact: Artifact, val body: String, val truncated: Boolean) : ArtifactPreview
    data class Unavailable(val artifact: Artifact, val reason: String) : ArtifactPreview
}
