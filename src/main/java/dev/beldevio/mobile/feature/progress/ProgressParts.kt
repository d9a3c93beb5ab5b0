/*
 * Renders a chat message's text as parsed heading, paragraph and list-item lines inside a
 * long-pressable column, with collapse, copy and quote controls. SayBody parses the text once,
 * derives a shorter collapsed preview from those lines, and keeps local flags for expansion and
 * for two timed hints. A long press writes the full text to the clipboard and raises the hints,
 * and a tap on the quote offer sends the text to the handler supplied through LocalBubbleQuote.
 * Both composition locals default to null, so callers opt in by providing them higher in the tree.
 */
package dev.beldevio.mobile.feature.progress

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import kotlinx.coroutines.delay

private const val THINKING_COLLAPSE = 8

private const val USER_SAY_COLLAPSE = 6

/** How long the "Copied" hint stays after a long press. */
private const val COPIED_HINT_MS = 1_600L

/** How long the "Quote this" offer stays after a long press. */
private const val QUOTE_OFFER_MS = 8_000L

/**
 * Quotes a message's text into the composer. Null leaves a long press
 * copy-only.
 */
val LocalBubbleQuote = compositionLocalOf<((String) -> Unit)?>(defaultFactory = { null })

/**
 * Optional callback that receives a bubble's text for a preview; null by
 * default.
 */
val LocalBubblePreview = compositionLocalOf<((String) -> Unit)?>(defaultFactory = { null })

/**
 * Draws one message body. Line, preview and flag state are all keyed on the text, so new text
 * drops any expanded or hint state left from the previous message.
 */
@Composable
private fun SayBody(
    text: String,
    color: Color,
    collapseAfter: Int,
    quoted: Boolean = false,
    /**
     * Ink for the toggle lines and the "Copied" row. Defaults to the theme's
     * brand text colour.
     */
    quoteAffirmationColor: Color? = null,
    modifier: Modifier = Modifier,
) {
    val type = LocalRdType.current
    // Falls back to the platform monospace family when the theme's mono style sets no font family,
    // so inline code always gets a fixed-width face.
    val mono = type.mono.fontFamily ?: FontFamily.Monospace
    val codeBg = LocalRdTokens.current.surface3
    val healLabel = quoteAffirmationColor ?: LocalRdTokens.current.brandText
    // Parsed lines are keyed on the text itself.
    val lines = remember(text) { sayLines(text) }
    // What shows while collapsed, and how many rendered lines stay hidden.
    val preview = remember(collapseAfter, text) { sayPreview(lines, collapseAfter) }
    // Always starts collapsed. Whether a toggle appears at all depends on the preview's hidden
    // count, not on this flag.
    var expanded by remember(text) { mutableStateOf(false) }
    val visible = if (expanded) lines else preview.shown
    // Once expanded, nothing counts as hidden, so the branch below shows the collapse toggle
    // instead of the expand toggle.
    val hiddenLines = if (expanded) 0 else preview.hiddenVisual

    val clipboard = LocalClipboardManager.current
    val quote = LocalBubbleQuote.current
    var copiedHint by remember(text) { mutableStateOf(false) }
    var quoteHint by remember(text) { mutableStateOf(false) }
    // Both hints are transient: each clears itself after its delay.
    LaunchedEffect(copiedHint) {
        if (copiedHint) {
            delay(COPIED_HINT_MS)
            copiedHint = false
        }
    }
    // When the flag drops to false early, for example after a tap on the offer, the key changes
    // and Compose cancels the pending delay.
    LaunchedEffect(quoteHint) {
        if (quoteHint) {
            delay(QUOTE_OFFER_MS)
            quoteHint = false
        }
    }

    // A long press copies the text; where quoting is allowed (a quote handler
    // exists and this body is not itself quoted) it also offers "Quote this".
    val quotable = quote != null && !quoted
    // Keying on the text restarts the gesture detector when the message changes.
    val tapCopy = Modifier.pointerInput(text) {
        detectTapGestures(
            onLongPress = {
                clipboard.setText(AnnotatedString(text))
                copiedHint = true
                if (quotable) {
                    quoteHint = true
                }
            },
        )
    }

    // A recalled (quoted) reply is set in the faint style; a live one in the
    // body style.
    val bodyStyle = if (quoted) type.faint else type.body
    // Body text gets a 1.7× line height.
    val bodyText = bodyStyle.copy(lineHeight = bodyStyle.fontSize * 1.7f)
    // Heading lines use this style: semi-bold faint text inside a quote, and the strong body style
    // otherwise.
    val bodySmall = if (quoted) {
        type.faint.copy(fontWeight = FontWeight.SemiBold)
    } else {
        type.bodyStrong
    }

    // Spacing between lines is tighter inside a quote (5 dp against 10 dp), so the recalled reply
    // reads as a compact block.
    Column(
        modifier = modifier.then(tapCopy),
        verticalArrangement = Arrangement.spacedBy(if (quoted) 5.dp else 10.dp),
    ) {
        for (line in visible) {
            when (line) {
                is SayLine.Head -> Text(
                    text = inlineMarkup(line.text, mono, codeBg),
                    style = bodySmall,
                    color = color,
                )

                is SayLine.Para -> Text(
                    text = inlineMarkup(line.text, mono, codeBg),
                    style = bodyText,
                    color = color,
                )

                is SayLine.Item -> Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The marker sits in a fixed 14 dp column, so wrapped item text lines up
                    // across items whatever the marker's width.
                    Text(
                        text = line.marker,
                        style = bodyText,
                        color = color,
                        modifier = Modifier.width(14.dp),
                    )
                    // Weight 1 gives the item text all the remaining row width, so long items wrap
                    // instead of pushing the row wider.
                    Text(
                        text = inlineMarkup(line.text, mono, codeBg),
                        style = bodyText,
                        color = color,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        // The expand label carries the hidden count. With a hidden count of 4, the label is
        // formatted with 4. Short text that needs no collapsing shows neither toggle.
        if (hiddenLines > 0) {
            ToggleLine(
                stringResource(R.string.p_expand_full, hiddenLines),
                healLabel,
            ) {
                expanded = true
            }
        } else if (expanded) {
            ToggleLine(
                stringResource(R.string.p_collapse),
                healLabel,
            ) {
                expanded = false
            }
        }

        // The transient hints sit together in one row under the bubble: the
        // copy confirmation and, where quoting is allowed, the offer to quote
        // the whole message.
        if (copiedHint || (quotable && quoteHint)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (copiedHint) {
                    Text(
                        text = stringResource(R.string.p_copied),
                        style = type.faint,
                        color = healLabel,
                    )
                }
                if (quotable && quoteHint) {
                    ToggleLine(
                        stringResource(R.string.p_quote_this),
                        healLabel,
                    ) {
                        // Quotable already guarantees the handler is non-null. Clearing the hint
                        // right after the call hides the offer and stops its timer.
                        quote?.invoke(text)
                        quoteHint = false
                    }
                }
            }
        }
    }
}
