/*
 * Shows an attached image full screen over a dark translucent scrim; the back action, a tap on the
 * scrim or the top-end close button all call onDismiss.
 */
package dev.beldevio.mobile.feature.attach

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon

@Composable
fun AttachPreview(image: String, onDismiss: () -> Unit) {
    val keyboard = LocalSoftwareKeyboardController.current
    BackHandler(enabled = true, onBack = onDismiss)
    // Keyed on Unit, so the keyboard is hidden once on entering composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { keyboard?.hide() }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xE606070A))
            .clickable(onClickLabel = "关闭预览", onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            AttachImage(
                source = image,
                maxWidth = maxWidth - 24.dp,
                maxHeight = maxHeight - 24.dp,
                cornerRadius = 0.dp,
            ) {
                Box(Modifier.fillMaxSize())
            }
        }
        // Placed after the image so it draws above it; the 44.dp box gives a larger touch target
        // than the 18.dp glyph.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(44.dp)
                .clickable(onClickLabel = "关闭预览", onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            RdGlyph(RdIcon.Close, Color.White, "关闭", Modifier.size(18.dp))
        }
    }
}
