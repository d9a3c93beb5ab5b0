/*
 * Shows a fixed amber banner in a lazy list that reports a key mismatch and offers a reconnect
 * action routed to onQuickConnect.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.designsystem.amber

/* Key-mismatch banner list item with a reconnect action. */
internal class HomeKeyMismatchItem(
    private val onQuickConnect: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Both strings are resolved through stringResource during composition, so they follow the
        // current configuration each time the item is composed.
        InfoBanner(
            text = stringResource(R.string.home_key_mismatch),
            color = amber,
            actionLabel = stringResource(R.string.home_reconnect),
            onAction = onQuickConnect,
        )
    }
}
