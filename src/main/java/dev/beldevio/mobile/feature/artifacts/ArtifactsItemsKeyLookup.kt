/*
 * Function object that maps a list index to the caller-supplied key of the artifact at that index.
 */
package dev.beldevio.mobile.feature.artifacts

import dev.beldevio.mobile.domain.model.Artifact

// Maps a list index to the key of the artifact at that position.
class ArtifactsItemsKeyLookup(
    private val key: (Artifact) -> Any,
    private val items: List<Artifact>,
) : (Int) -> Any {
    /**
     * The list is indexed directly, so an out-of-range index throws.
     */
    override fun invoke(i: Int) = key(items[i])
}
