/*
 * Keeps the transcript pinned to its end as content grows, remembering the previous max, the last
 * position and a one-shot force flag between emissions.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects (scroll value, max value) pairs of the local transcript and jumps to the new end
 * when the content grew while the view was following the bottom.
 */
internal class LocalTranscriptCollector(
    private val scroll: ScrollState,
    private val lastMax: MutableState<Int>,
    private val forceFollow: MutableState<Boolean>,
    private val lastValue: MutableState<Int>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val position = value.first
        val max = value.second
        // A non-positive max means there is nothing to scroll yet, so all state stays untouched.
        if (max <= 0) return
        val expanded = max != lastMax.value
        // Following when forced, before the first measurement, or within 64px of the old end.
        val followBottom = forceFollow.value
            || lastMax.value < 0
            || lastValue.value >= lastMax.value - 64
        // For example, with an old max of 1000 and a value of 940, 940 >= 936, so growth jumps to
        // the new end.
        if (expanded && followBottom) scroll.scrollTo(max)
        lastMax.value = max
        lastValue.value = if (expanded && followBottom) max else position
        // The force flag clears only when content grows, so it survives emissions that merely
        // scroll.
        if (expanded) forceFollow.value = false
    }
}
