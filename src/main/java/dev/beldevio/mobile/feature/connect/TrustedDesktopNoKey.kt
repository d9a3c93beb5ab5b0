/*
 * Key function that ignores its argument and always returns null.
 */
package dev.beldevio.mobile.feature.connect

private object TrustedDesktopNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
