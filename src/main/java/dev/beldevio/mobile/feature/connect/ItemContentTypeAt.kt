/*
 * items[i] throws IndexOutOfBoundsException for any i outside 0 until items.size. A null from
 * contentType is returned unchanged.
 */
package dev.beldevio.mobile.feature.connect

/** Maps an item index to the content type of the item at that position. */
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int) = contentType(items[i])
}
