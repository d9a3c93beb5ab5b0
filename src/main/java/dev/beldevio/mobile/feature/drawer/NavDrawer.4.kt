/*
 * Draws the drawer's two-way Local/Remote switch as a small pill. TabPill measures its inner
 * track, animates a 0-to-1 fraction toward the selected tab, and uses it to slide a half-width
 * thumb under two equal TabTile labels. The selected tab is held by the caller: tapping a tile
 * only reports the choice through onSelect, and the thumb moves once the caller passes the new tab
 * back in.
 */
package dev.beldevio.mobile.feature.drawer

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType

/**
 * Segmented Local/Remote tab: a pill with a recessed track and a raised `surface`
 * thumb under the active half. The active label uses `text`, the inactive one `text2`
 * on the muted track. Tapping either tile selects that mode.
 */
@Composable
private fun TabPill(tab: DrawerTab, onSelect: (DrawerTab) -> Unit, modifier: Modifier = Modifier) {
    val t = LocalRdTokens.current
    val density = LocalDensity.current
    // Stays 0 until the first layout pass reports a size, so the thumb starts at offset 0 and uses
    // the fixed fallback width.
    var trackWidth by remember { mutableStateOf(0f) }
    val thumbFrac by animateFloatAsState(
        targetValue = if (tab == DrawerTab.LOCAL) 0f else 1f,
        // Critically damped, so the thumb glides without overshoot.
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 1100f),
        label = "segThumb",
    )
    // onSizeChanged comes after the 3.dp padding, so it reports the inner width. For example, 104
    // - 6 = 98.dp, which is 196px at density 2, giving a 98px (49.dp) thumb that sits 98px right
    // when Remote is selected.
    Box(
        modifier = modifier
            .width(104.dp).height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(t.surface3)
            .padding(3.dp)
            .onSizeChanged { trackWidth = it.width.toFloat() },
    ) {
        // Sliding thumb: half the track wide, shifted by the animated fraction of half the track.
        Box(
            modifier = Modifier
                .offset(x = with(density) { (trackWidth / 2 * thumbFrac).toDp() })
                .fillMaxHeight()
                .width(if (trackWidth > 0f) with(density) { (trackWidth / 2).toDp() } else 52.dp)
                .shadow(1.5.dp, RoundedCornerShape(11.dp))
                .clip(RoundedCornerShape(11.dp))
                .background(t.surface),
        )
        // Declared after the thumb, so the labels draw on top of it. Equal weights split the inner
        // width in half, so each tile lines up with one thumb position.
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TabTile(stringResource(R.string.drawer_tab_local), tab == DrawerTab.LOCAL, Modifier.weight(1f)) { onSelect(DrawerTab.LOCAL) }
            TabTile(stringResource(R.string.drawer_tab_remote), tab != DrawerTab.LOCAL, Modifier.weight(1f)) { onSelect(DrawerTab.REMOTE) }
        }
    }
}

/**
 * A single label cell that fills its weighted share of the track and reports taps. The parent
 * decides which tile is active.
 */
@Composable
private fun TabTile(label: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val t = LocalRdTokens.current
    val ty = LocalRdType.current
    // clip comes before clickable, so the touch ripple stays inside the rounded shape. The label
    // never wraps and is clipped when it is too long.
    Box(
        modifier = modifier.fillMaxHeight().clip(RoundedCornerShape(11.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, style = ty.caption.copy(fontWeight = FontWeight.SemiBold), color = if (active) t.text else t.text2, maxLines = 1, overflow = TextOverflow.Clip, softWrap = false) }
}
