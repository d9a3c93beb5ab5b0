/*
 * Turns a per-desktop key function into a per-index one by looking up the desktop at that index
 * first.
 */
package dev.beldevio.mobile.feature.connect

import dev.beldevio.mobile.domain.model.TrustedDesktop

private class TrustedDesktopKey(
    private val key: (TrustedDesktop) -> Any,
    private val items: List<TrustedDesktop>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
