/*
 * Renders the empty-list placeholder for one session's artifacts: it gathers an icon and three
 * string resources and wires the action button to refresh that session.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.EmptyState
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.state.ArtifactsViewModel

// List item shown when the session has no artifacts; its action refreshes the session.
private class ArtifactsEmptyItem(
    private val vm: ArtifactsViewModel,
    private val sessionId: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        val icon = RdIcon.Download
        // These strings are resolved during composition, so they follow the current locale and
        // configuration.
        val title = stringResource(R.string.art_empty_title)
        val body = stringResource(R.string.art_empty_body)
        val refresh = stringResource(R.string.art_empty_refresh)
        // The action is the refresh label and its callback,
        // which reloads the session id the item was built with.
        EmptyState(icon, title, body, actionLabel = refresh, onAction = { vm.refresh(sessionId) })
    }
}
