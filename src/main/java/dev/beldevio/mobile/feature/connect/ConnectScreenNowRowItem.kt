/*
 * A lazy-list item that draws NowRow for the current connection and passes onDisconnect through as
 * its disconnect callback.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.runtime.Composable
import dev.beldevio.mobile.state.ConnectUiState

@Composable
internal fun NowSection(state: ConnectUiState, onDisconnect: () -> Unit) {
    // Only state.connection is read here, so other ConnectUiState fields have no effect on
    // this row.
    NowRow(
        connection = state.connection,
        onDisconnect = onDisconnect,
    )
}
