/*
 * Two small Compose pieces for the progress screen: one shows an assistant answer as plain text,
 * the other shows a command as a bordered chip; both read their colors from LocalRdTokens when
 * composed.
 */
package dev.beldevio.mobile.feature.progress

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.domain.model.SayBubble

/**
 * The assistant's plain-text answer, with no bubble and no background.
 */
@Composable
fun AssistantBubble(
    bubble: SayBubble,
    maxLines: Int = 0,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalRdTokens.current
    // fillMaxWidth is chained after the caller's modifier, so the text always spans the available
    // width.
    Column(modifier = modifier.fillMaxWidth()) {
        // maxLines is passed through unchanged, so SayBody decides what the default 0 means.
        SayBody(bubble.text, textColor = tokens.text, maxLines = maxLines)
    }
}

/** A command as a small monospace chip with a rounded border. */
@Composable
fun CommandChip(
    command: String,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalRdTokens.current
    // Clipping before background keeps the fill inside the 7.dp corners, the border reuses that
    // radius to match, and padding comes last so it sits inside the border.
    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(7.dp))
                .background(tokens.heroEnd)
                .border(1.dp, tokens.line2, RoundedCornerShape(7.dp))
                .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Text(
            text = command,
            color = tokens.brandText,
            style = LocalRdType.current.mono,
        )
    }
}
