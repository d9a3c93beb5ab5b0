/*
 * Renders the empty-list placeholder for one session's artifacts: it gathers an icon and three
 * string resources and wires the action button to the caller's refresh.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.EmptyState
import dev.beldevio.mobile.designsystem.RdIcon

// List item shown when the session has no artifacts; its action is onRefresh.
@Composable
internal fun EmptyArtifacts(onRefresh: () -> Unit) {
    val icon = RdIcon.Download
    // These strings are resolved during composition, so they follow the current locale and
    // configuration.
    val title = stringResource(R.string.art_empty_title)
    val body = stringResource(R.string.art_empty_body)
    val refresh = stringResource(R.string.art_empty_refresh)
    EmptyState(icon, title, body, actionLabel = refresh, onAction = onRefresh)
}
