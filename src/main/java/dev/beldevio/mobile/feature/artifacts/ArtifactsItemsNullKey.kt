/*
 * Function object that returns null for every item, used as a content type.
 */
package dev.beldevio.mobile.feature.artifacts

// Default content type for list items: null for every item.
class ArtifactsItemsNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
