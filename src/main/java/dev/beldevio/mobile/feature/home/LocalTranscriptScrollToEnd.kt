/*
 * Scrolls the transcript smoothly to whatever its max value is at the moment of the call.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.ScrollState

/** Animates the local transcript's scroll to its end. */
internal suspend fun localTranscriptScrollToEnd(scroll: ScrollState) {
    scroll.animateScrollTo(scroll.maxValue)
}
