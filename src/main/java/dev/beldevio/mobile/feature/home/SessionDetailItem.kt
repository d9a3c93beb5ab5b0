/*
 * Shows the detail panel of the selected session in a lazy list item and links each panel action
 * to a callback given at construction. Content first provides the quote and image-preview
 * callbacks as composition locals. It then draws SessionPanel with the selected summary and the
 * detail from HomeUiState, so bubbles nested in the panel can reach those callbacks without being
 * passed them.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

import dev.beldevio.mobile.domain.model.SessionSummary
import dev.beldevio.mobile.feature.progress.LocalBubblePreview
import dev.beldevio.mobile.feature.progress.LocalBubbleQuote
import dev.beldevio.mobile.state.HomeUiState

internal class SessionDetailItem(
    private val onQuote: (String) -> Unit,
    private val onPreviewImage: (String) -> Unit,
    private val selected: SessionSummary,
    private val state: HomeUiState,
    private val onCloseDetail: () -> Unit,
    private val onToggleStage: (String) -> Unit,
    private val onToggleRound: (String, Boolean) -> Unit,
    private val onOpenArtifacts: (String) -> Unit,
    private val onRequestCancel: () -> Unit,
    private val onKeepRunning: () -> Unit,
    private val onConfirmCancel: () -> Unit,
    private val onRetryDetail: () -> Unit,
    private val onDismissCancelled: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Bubbles drawn inside SessionPanel read their quote and preview handlers from these
        // locals, not from parameters.
        CompositionLocalProvider(
            LocalBubbleQuote provides onQuote,
            LocalBubblePreview provides onPreviewImage,
        ) {
            // onOpenArtifacts is bound here to the selected session's id. Because remember is
            // keyed on the callback and the summary, the same lambda is reused across
            // recompositions, and a new one is made when either of them changes.
            SessionPanel(
                summary = selected,
                detail = state.detail,
                onClose = onCloseDetail,
                onToggleStage = onToggleStage,
                onToggleRound = onToggleRound,
                onOpenArtifacts = remember(onOpenArtifacts, selected) {
                    { onOpenArtifacts(selected.id) }
                },
                onRequestCancel = onRequestCancel,
                onKeepRunning = onKeepRunning,
                onConfirmCancel = onConfirmCancel,
                onRetry = onRetryDetail,
                onDismissCancelled = onDismissCancelled,
            )
        }
    }
}
