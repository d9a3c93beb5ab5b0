/*
 * Holds two private composables for the navigation drawer: a tappable pill chip and a round
 * gradient avatar. Both take their colours and text styles from the design-system composition
 * locals, so they follow whatever theme the surrounding composition provides.
 */
package dev.beldevio.mobile.feature.drawer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.brandInk

/** Small pill button; [danger] tints it with the danger colour. */
@Composable
private fun ActionChip(text: String, danger: Boolean = false, onClick: () -> Unit) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // Modifier order matters here: clip comes before background and clickable, so both the fill
    // and the press ripple keep the rounded shape, and padding comes last, so the whole padded
    // area is tappable.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (danger) tokens.danger.copy(alpha = 0.16f) else tokens.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        // The danger text uses the full danger colour over its own 16%-alpha background, so the
        // chip reads as one tint.
        Text(text, style = type.faint, color = if (danger) tokens.danger else tokens.text)
    }
}

/** Circular brand-gradient avatar showing the "R" mark. */
@Composable
private fun BrandAvatar(
    size: Dp,
    fontSize: TextUnit,
) {
    val type = LocalRdType.current
    // Clipping before the background keeps the diagonal brand2-to-brand gradient inside the
    // circle.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(brand2, brand))),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the caption style changes only colour, size and weight. The letter size comes
        // from the caller and is not derived from the avatar size.
        Text(
            "R",
            style = type.caption.copy(color = brandInk, fontSize = fontSize, fontWeight = FontWeight.ExtraBold),
        )
    }
}
