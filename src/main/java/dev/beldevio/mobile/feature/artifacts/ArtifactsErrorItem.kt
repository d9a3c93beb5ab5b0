/*
 * Renders the error entry of the artifacts list: the message with a retry action.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.runtime.Composable
import dev.beldevio.mobile.components.ErrorState

// List item shown when loading the artifacts failed; its retry action is onRetry.
@Composable
internal fun ErrorBanner(msg: String, onRetry: () -> Unit) {
    ErrorState(msg, onRetry)
}
