/*
 * A stateless singleton that ignores its argument. Its Void? return type allows nothing but null.
 */
package dev.beldevio.mobile.feature.connect

/** Default content type for list items: always null. */
object NullContentType : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
