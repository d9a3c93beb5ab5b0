/*
 * Draws the home screen's empty state. Its title and body depend on whether there is history, and
 * its body, button label and button action also depend on the connection state in HomeUiState.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.EmptyState
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.state.HomeUiState

internal class EmptyHomeItem(
    private val hasHistory: Boolean,
    private val state: HomeUiState,
    private val onQuickConnect: () -> Unit,
    private val onRefresh: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The button follows the connection alone. KeyMismatch gives a reconnect label, and
        // Connected gives refresh wired to onRefresh. Every other state gives a connect-PC label,
        // and both non-Connected cases call onQuickConnect.
        EmptyState(
            icon = RdIcon.Inbox,
            title = if (hasHistory) stringResource(R.string.home_empty_title_running)
            else stringResource(R.string.home_empty_title_none),
            body = when {
                // History is checked before the connection. For example, three entries in
                // state.sessions give the has-history body filled with 3, whatever the connection
                // state is.
                hasHistory -> stringResource(R.string.home_empty_body_has_history, state.sessions.size)
                // Without history, Connected and KeyMismatch each get their own body, and any
                // other connection state falls through to the disconnected text.
                state.connection is ConnectionState.Connected -> stringResource(R.string.home_empty_body_connected)
                state.connection is ConnectionState.KeyMismatch -> stringResource(R.string.home_empty_body_key_mismatch)
                else -> stringResource(R.string.home_empty_body_disconnected)
            },
            actionLabel = when (state.connection) {
                is ConnectionState.KeyMismatch -> stringResource(R.string.home_reconnect)
                is ConnectionState.Connected -> stringResource(R.string.home_refresh)
                else -> stringResource(R.string.home_connect_pc)
            },
            onAction = when (state.connection) {
                is ConnectionState.KeyMismatch -> onQuickConnect
                is ConnectionState.Connected -> onRefresh
                else -> onQuickConnect
            },
        )
    }
}
