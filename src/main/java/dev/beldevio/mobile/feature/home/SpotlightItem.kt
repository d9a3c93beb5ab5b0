/*
 * Shows the spotlight session as a CurrentTaskCard, and tapping the card opens that session by its
 * id.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.beldevio.mobile.components.CurrentTaskCard
import dev.beldevio.mobile.domain.model.SessionSummary

internal class SpotlightItem(
    private val spotlight: SessionSummary,
    private val onOpenSession: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // If the session's progress is null, Content emits nothing. The open lambda is remembered
        // per callback and spotlight, so it stays the same object across recompositions.
        spotlight.progress?.let { progress ->
            CurrentTaskCard(
                title = spotlight.title,
                progress = progress,
                onDetail = remember(onOpenSession, spotlight) {
                    { onOpenSession(spotlight.id) }
                },
            )
        }
    }
}
