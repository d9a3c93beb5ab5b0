/*
 * The lookup goes through items[i], so any i outside 0 until items.size throws
 * IndexOutOfBoundsException.
 */
package dev.beldevio.mobile.feature.connect

/** Maps an item index to the key of the item at that position. */
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(i: Int) = key(items[i])
}
