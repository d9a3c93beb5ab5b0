/*
 * Draws a LocalSessionCard in a lazy list item from the local messages and the running and
 * streaming flags of the HomeUiState passed in. The state is fixed at construction, so a newer
 * state needs a new item.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.beldevio.mobile.state.HomeUiState

internal class LocalSessionItem(
    private val state: HomeUiState,
) {
    @Composable
    fun LazyItemScope.Content() {
        LocalSessionCard(
            messages = state.localMessages,
            running = state.localRunning,
            streaming = state.localStreamingText,
        )
    }
}
