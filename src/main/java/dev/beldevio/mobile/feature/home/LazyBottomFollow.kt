/*
 * Keeps a lazy list pinned to its newest item. The composable turns each layout snapshot into a
 * LazyBottomInfo, asks lazyBottomAction whether to scroll, then records whether the list was at
 * the bottom. The states sticking, wasAtBottom and generation carry over between evaluations, and
 * key changes set them before the next flow emission reads them.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Pixels by which the last item plus padding overhangs the viewport, never negative; size 300,
 * padding 20, viewport 200 gives 120, an item that fits gives 0.
 */
internal fun tailOffsetOf(info: LazyBottomInfo): Int =
    (info.lastItemSize + info.bottomPadding - info.viewportSize).coerceAtLeast(0)

internal fun isAtBottom(info: LazyBottomInfo): Boolean {
    val last = info.totalItems - 1
    // An empty list counts as being at the bottom.
    if (last < 0) return true
    if (info.lastVisibleIndex < last) return false
    // The item's bottom plus padding ends at most 64 px past the viewport end when the list is
    // scrolled to its end; size 300, padding 20, viewport 200 and an item offset of -120 give 0.
    return info.lastItemOffset + info.lastItemSize + info.bottomPadding - info.viewportSize <= 64
}

/**
 * Decision core for [FollowLazyBottom]: it observes the layout and returns an action.
 *
 * [sticking]: the list should be pinned to the bottom.
 * [wasAtBottom]: whether the list was at the bottom the last time we evaluated.
 */
internal fun lazyBottomAction(
    info: LazyBottomInfo,
    sticking: Boolean,
    wasAtBottom: Boolean,
): LazyBottomAction {
    val last = info.totalItems - 1
    if (last < 0) return LazyBottomAction.Stay
    // Already parked at the newest item: nothing to do.
    if (isAtBottom(info)) return LazyBottomAction.Stay
    // Not following anyone: only chase a newly-arriving item while the user was
    // reading at the bottom; otherwise their scroll position is left untouched.
    if (!sticking && !wasAtBottom) return LazyBottomAction.Stay
    // A newly-arrived item. Jump then settle so the
    // pinned item ends up bottom-aligned.
    if (info.lastVisibleIndex < last) return LazyBottomAction.Scroll(last, 0)
    // The last item is visible but misaligned, so its top is scrolled tail pixels above the
    // viewport start, which leaves the padding just below its bottom.
    return LazyBottomAction.Scroll(last, tailOffsetOf(info))
}

/**
 * Keeps a [LazyColumn] newest-pinned as content grows. The effects are keyed so
 * they also run for the initial composition.
 *
 *   - a change of [key1] pins the list to the bottom
 *   - a change of [key2] pins the list to the bottom and forces a re-evaluation
 *
 * [bottomPadding] is kept below the last item when it is bottom-aligned.
 */
@Composable
fun FollowLazyBottom(
    list: LazyListState,
    key1: Any?,
    bottomPadding: Dp,
    key2: Any? = null,
) {
    // Set by either key change and cleared only when a Stay evaluation finds the list already at
    // the bottom.
    val sticking = remember { mutableStateOf(false) }
    // Starts true so that the first content is followed.
    val wasAtBottom = remember { mutableStateOf(true) }
    val generation = remember { mutableStateOf(0) }
    val padPx = with(LocalDensity.current) { bottomPadding.roundToPx() }

    LaunchedEffect(key1) { sticking.value = true }

    // Bumping "generation" makes the layout flow emit again even when the
    // layout itself has not changed.
    LaunchedEffect(key2) {
        sticking.value = true
        wasAtBottom.value = true
        generation.value++
    }

    // Restarts the collector when the list state or the pixel padding changes.
    LaunchedEffect(list, padPx) {
        snapshotFlow {
            bottomInfoOf(list.layoutInfo, padPx) to generation.value
        }.distinctUntilChanged().collect { (info, _) ->
            val action = lazyBottomAction(info, sticking.value, wasAtBottom.value)
            when (action) {
                is LazyBottomAction.Scroll -> list.scrollToItem(action.index, action.offset)
                // The pin is released once the bottom is reached without a scroll.
                LazyBottomAction.Stay -> if (isAtBottom(info)) sticking.value = false
            }
            // Computed from the info before the scroll, and kept true after a scroll so the next
            // emission can settle the item; the scroll's result is checked on the next emission.
            wasAtBottom.value = isAtBottom(info) || action is LazyBottomAction.Scroll
        }
    }
}

private fun bottomInfoOf(layout: LazyListLayoutInfo, bottomPadding: Int): LazyBottomInfo {
    // With no visible items, the index is -1 and the sizes are 0.
    val last = layout.visibleItemsInfo.lastOrNull()
    return LazyBottomInfo(
        totalItems = layout.totalItemsCount,
        lastVisibleIndex = last?.index ?: -1,
        lastItemOffset = last?.offset ?: 0,
        lastItemSize = last?.size ?: 0,
        viewportSize = layout.viewportEndOffset - layout.viewportStartOffset,
        bottomPadding = bottomPadding,
    )
}
