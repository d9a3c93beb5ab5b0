/*
 * A lazy-list item that shows msg in an InfoBanner. Tapping the banner calls onDismissMessage.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.designsystem.infoBlue

class ConnectScreenInfoBannerItem(
    private val msg: String,
    private val onDismissMessage: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
    ) {
        // The banner colour is decided again on every composition from the message text alone:
        // danger when pairingBannerDanger(msg) returns true, otherwise infoBlue.
        InfoBanner(
            text = msg,
            color = if (pairingBannerDanger(msg)) danger else infoBlue,
            onDismiss = onDismissMessage,
        )
    }
}
