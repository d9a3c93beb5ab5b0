/*
 * A lazy-list item that shows msg in an InfoBanner. Tapping the banner calls onDismissMessage.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.runtime.Composable
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.designsystem.infoBlue

@Composable
internal fun MessageCard(msg: String, onDismissMessage: () -> Unit) {
    // The banner colour is decided again on every composition from the message text alone:
    // danger when pairingBannerDanger(msg) returns true, otherwise infoBlue.
    InfoBanner(
        text = msg,
        color = if (pairingBannerDanger(msg)) danger else infoBlue,
        onDismiss = onDismissMessage,
    )
}
