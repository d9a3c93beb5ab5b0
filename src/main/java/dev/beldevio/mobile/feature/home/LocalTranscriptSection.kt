/*
 * Renders the local conversation by reading the messages and the running and streaming flags from
 * the captured home state and handing them to LocalTranscript.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.runtime.Composer
import dev.beldevio.mobile.state.HomeUiState
import kotlin.jvm.functions.Function2

/* Transcript of the local conversation, taken from the home state. */
internal class LocalTranscriptSection(
    private val state: HomeUiState,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        // These fields are read each time invoke runs, always from the state object captured at
        // construction.
        LocalTranscript(
            state.localMessages,
            state.localRunning,
            state.localStreaming,
        )
    }
}
