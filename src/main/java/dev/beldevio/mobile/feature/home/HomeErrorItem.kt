/*
 * Builds one error row for a lazy list. The message always comes with a retry that calls
 * onRefresh, and a connect option is added only while the state holds no sessions.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.ErrorState
import dev.beldevio.mobile.state.HomeUiState

/* Error list item: shows the message with a retry action, plus a connect
 * action when there are no sessions. */
internal class HomeErrorItem(
    private val msg: String,
    private val onRefresh: () -> Unit,
    private val state: HomeUiState,
    private val onQuickConnect: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        val text = msg
        val onRetry = onRefresh
        // The label and the action use the same test, so they are either both set or both null.
        // With zero sessions, ErrorState gets the home_go_connect text and onQuickConnect; with
        // one or more, it gets only the retry, and the string is never looked up.
        val connectLabel = if (state.sessions.isEmpty()) {
            stringResource(R.string.home_go_connect)
        } else null
        val connectAction = if (state.sessions.isEmpty()) onQuickConnect else null
        ErrorState(
            message = text,
            onRetry = onRetry,
            connectLabel = connectLabel,
            onConnect = connectAction,
        )
    }
}
