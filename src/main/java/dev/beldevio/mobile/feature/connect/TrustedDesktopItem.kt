/*
 * Renders one trusted-desktop row per index: invoke fetches the desktop from items and hands it to
 * TrustedRow along with the forget callback.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.beldevio.mobile.domain.model.TrustedDesktop

/**
 * Item content for the trusted-desktop list: renders the row at the given index.
 */
private class TrustedDesktopItem(
    private val items: List<TrustedDesktop>,
    private val onForgetDesktop: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val desktop = items[index]
        TrustedRow(desktop, onForgetDesktop)
    }
}
