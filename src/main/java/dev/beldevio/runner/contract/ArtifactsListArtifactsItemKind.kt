/*
 * Serializable set of artifact kinds, encoded under the constant names as written.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class ArtifactsListArtifactsItemKind { spreadsheet, pdf, image, doc, code, archive, other }
