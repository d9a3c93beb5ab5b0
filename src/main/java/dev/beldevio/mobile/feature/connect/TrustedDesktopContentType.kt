package dev.beldevio.mobile.feature.connect

import dev.beldevio.mobile.domain.model.TrustedDesktop

/**
 * Turns a per-desktop content-type function into a per-index one; a null result passes through
 * unchanged.
 */
private class TrustedDesktopContentType(
    private val contentType: (TrustedDesktop) -> Any?,
    private val items: List<TrustedDesktop>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
