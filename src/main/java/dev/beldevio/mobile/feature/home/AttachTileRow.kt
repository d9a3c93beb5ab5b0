/*
 * Draws the attach choices as a horizontal row inside an animated-visibility block, one tile per
 * kind returned for the camera flag, spaced 10 dp apart. Picking a tile reports that kind and then
 * closes the panel by writing false into the shared open state.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.components.AttachKind
import dev.beldevio.mobile.components.attachKindsFor

/* Row of attach tiles shown inside AnimatedVisibility; tapping a tile reports
 * its kind and then closes the attach panel. */
internal class AttachTileRow(
    private val canCamera: Boolean,
    private val onAttachPick: ((AttachKind) -> Unit)?,
    private val attachOpen: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The set of tiles depends only on canCamera, since the kinds come from attachKindsFor
            // on each composition.
            for (kind in attachKindsFor(canCamera)) {
                AttachTile(kind, {
                    // The pick callback may be null; the panel still closes in that case, because
                    // the state write below runs either way, after the callback.
                    onAttachPick?.invoke(kind)
                    attachOpen.value = false
                })
            }
        }
    }
}
