/*
 * Renders the error entry of the artifacts list: the holder keeps the message, view model and
 * session id, and invoking it shows the message with a retry action.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.beldevio.mobile.components.ErrorState
import dev.beldevio.mobile.state.ArtifactsViewModel

// List item shown when loading the artifacts failed; retrying refreshes the session.
private class ArtifactsErrorItem(
    private val msg: String,
    private val vm: ArtifactsViewModel,
    private val sessionId: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Retry refreshes the stored session id, so the item must be built for the session being
        // shown.
        ErrorState(msg, { vm.refresh(sessionId) })
    }
}
