/*
 * Renders the local conversation by reading the messages and the running and streaming flags from
 * the captured home state and handing them to LocalTranscript.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.runtime.Composable
import dev.beldevio.mobile.state.HomeUiState

/* Transcript of the local conversation, taken from the home state. */
internal class LocalTranscriptSection(
    private val state: HomeUiState,
) {
    @Composable
    fun Content() {
        // These fields are read each time Content runs, always from the state object captured at
        // construction.
        LocalTranscript(
            state.localMessages,
            state.localRunning,
            state.localStreamingText,
        )
    }
}
