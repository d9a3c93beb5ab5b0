/*
 * Function object that maps a list index to the caller-supplied content type of the artifact at
 * that index.
 */
package dev.beldevio.mobile.feature.artifacts

import dev.beldevio.mobile.domain.model.Artifact

// Maps a list index to the content type of the artifact at that position.
class ArtifactsItemsContentTypeLookup(
    private val contentType: (Artifact) -> Any,
    private val items: List<Artifact>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the direct lookup throws.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
