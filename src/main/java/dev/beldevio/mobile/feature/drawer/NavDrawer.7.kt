/*
 * Draws one selectable session row from caller-supplied strings, a selection flag and tap and
 * long-press callbacks. Colors and text styles come from the LocalRdTokens and LocalRdType
 * composition locals, so the row must be composed under their providers. The selection flag
 * switches three colors together: the row background, the icon circle and the glyph tint.
 */
package dev.beldevio.mobile.feature.drawer

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon

// A session row with a chat icon, a title and a subtitle; highlighted when selected.
@Composable
private fun LocalSessionRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val rd = LocalRdTokens.current
    val rdType = LocalRdType.current
    // Modifier order matters: clip comes before background and combinedClickable, so both the fill
    // and the press feedback stay inside the 12dp rounded shape. Padding comes last, so the padded
    // margin is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) rd.surface3 else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // When selected, the 26dp circle is filled with Brand at 14% alpha; otherwise it uses
        // rd.surface2.
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(if (selected) brand.copy(alpha = 0.14f) else rd.surface2),
            contentAlignment = Alignment.Center,
        ) {
            RdGlyph(RdIcon.Chat, if (selected) brand2 else rd.text3, Modifier.size(13.dp))
        }
        // weight(1f) gives the text column all the width left after the 26dp icon and the 10dp
        // gap, which is what lets the title ellipsize instead of pushing past the row.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = rdType.caption.copy(fontWeight = FontWeight.SemiBold),
                color = rd.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle sets no maxLines, so a long subtitle wraps and makes the row taller.
            Text(
                subtitle,
                style = rdType.faint,
                color = rd.text3,
                modifier = Modifier.padding(top = 1.dp),
            )
        }
    }
}
