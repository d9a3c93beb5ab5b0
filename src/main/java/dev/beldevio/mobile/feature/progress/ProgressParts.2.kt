/*
 * Builds chat-bubble pieces for the progress feature in Jetpack Compose. UserBubble passes the
 * message text and optional base64 image to bubbleSayOf, then draws any image above the text and
 * hands a preview callback to AttachImage. That callback comes from LocalBubblePreview, so image
 * preview is set up only when an enclosing screen provides one. inlineMarkup styles the runs that
 * inlineRuns yields into one AnnotatedString, and ToggleLine is a clickable SemiBold caption.
 */
package dev.beldevio.mobile.feature.progress

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.agent.bubbleSayOf
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.feature.attach.AttachImage

/**
 * Defaults to null, so any screen that wants image previews must provide a callback. When it is
 * absent, UserBubble passes a null onPreview.
 */
val LocalBubblePreview = compositionLocalOf<((String) -> Unit)?> { null }

@Composable
private fun ToggleLine(
    text: String,
    color: Color,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the press indication inside the 6dp rounded shape. Padding
    // after clickable puts the 2dp vertical padding inside the touch area.
    Text(
        text = text,
        color = color,
        style = LocalRdType.current.caption.copy(fontWeight = FontWeight.SemiBold),
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
    )
}

/** Inline markup → one AnnotatedString: bold runs as SemiBold, `code` runs in [mono] on [codeBg]. */
private fun inlineMarkup(
    text: String,
    mono: FontFamily,
    codeBg: Color,
): AnnotatedString =
    buildAnnotatedString {
        // Runs are appended in order, so the plain text of the result matches the concatenated run
        // texts.
        inlineRuns(text).forEach { run ->
            when {
                // Code is checked first, so a run flagged both code and bold gets only the mono
                // font and background, not SemiBold.
                run.code -> withStyle(SpanStyle(fontFamily = mono, background = codeBg)) { append(run.text) }
                run.bold -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(run.text) }
                else -> append(run.text)
            }
        }
    }

// UserBubble — an attached image's thumbnail sits above the text, from the shared attach logic.
@Composable
fun UserBubble(
    text: String,
    imageBase64: String? = null,
    body: Int = 6,
    modifier: Modifier = Modifier,
) {
    val tk = LocalRdTokens.current
    val preview = LocalBubblePreview.current
    val say = bubbleSayOf(text, imageBase64)
    // Left pad 40 keeps room on the start side; the bubble is right-aligned in a full-width box.
    Box(
        modifier = modifier.fillMaxWidth().padding(start = 40.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Column(
            modifier = Modifier
                // The small bottom-end corner forms the bubble's tail.
                .clip(RoundedCornerShape(16.dp, 16.dp, 6.dp, 16.dp))
                .background(tk.bubbleBg)
                .border(1.dp, tk.bubbleBorder, RoundedCornerShape(16.dp))
                .padding(horizontal = 13.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // The onPreview lambda is remembered with preview and att as keys. It keeps the same
            // identity across recompositions until either key changes.
            say.image?.let { att ->
                val onPreview = if (preview != null) remember(preview, att) { { preview(att) } } else null
                AttachImage(att, maxWidth = 208.dp, height = 300.dp, onPreview = onPreview) {
                    // The marker goes to AttachImage as its content lambda, as a caption at 80%
                    // alpha.
                    say.marker?.let {
                        Text(
                            text = it,
                            style = LocalRdType.current.caption,
                            color = tk.bubbleText.copy(alpha = 0.8f),
                        )
                    }
                }
            }
            // Blank text, as in an image-only message, skips SayBody, so the bubble then holds
            // only the image.
            if (say.text.isNotBlank()) SayBody(say.text, tk.bubbleText, body, toneColor = tk.bubbleText.copy(alpha = 0.8f))
        }
    }
}
