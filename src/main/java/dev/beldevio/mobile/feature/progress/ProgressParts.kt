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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import dev.beldevio.mobile.agent.bubbleSayOf
import dev.beldevio.mobile.feature.attach.AttachImage
import dev.beldevio.mobile.domain.model.SayBubble
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextOverflow
import dev.beldevio.mobile.components.ChevronMark
import dev.beldevio.mobile.components.formatElapsed
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.domain.model.ActivityRounds
import dev.beldevio.mobile.domain.model.ActivityStep
import dev.beldevio.mobile.domain.model.StepStatus
import dev.beldevio.mobile.components.formatElapsedLabel
import dev.beldevio.mobile.domain.model.ActivityStage
import dev.beldevio.mobile.domain.model.CodeDiff
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.domain.model.ActivityRound
import dev.beldevio.mobile.domain.model.DiffLine
import dev.beldevio.mobile.domain.model.DiffOp
import dev.beldevio.mobile.domain.model.SayRole
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height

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

/*
 * Builds chat-bubble pieces for the progress feature in Jetpack Compose. UserBubble passes the
 * message text and optional base64 image to bubbleSayOf, then draws any image above the text and
 * hands a preview callback to AttachImage. That callback comes from LocalBubblePreview, so image
 * preview is set up only when an enclosing screen provides one. inlineMarkup styles the runs that
 * inlineRuns yields into one AnnotatedString, and ToggleLine is a clickable SemiBold caption.
 */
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
                .border(1.dp, tk.bubbleBorder, RoundedCornerShape(16.dp, 16.dp, 6.dp, 16.dp))
                .padding(horizontal = 13.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // The onPreview lambda is remembered with preview and att as keys. It keeps the same
            // identity across recompositions until either key changes.
            say.image?.let { att ->
                val onPreview = if (preview != null) remember(preview, att) { { preview(att) } } else null
                AttachImage(att, maxWidth = 208.dp, maxHeight = 300.dp, onPreview = onPreview) {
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
            if (say.text.isNotBlank()) SayBody(say.text, tk.bubbleText, body, quoteAffirmationColor = tk.bubbleText.copy(alpha = 0.8f))
        }
    }
}

/*
 * Two small Compose pieces for the progress screen: one shows an assistant answer as plain text,
 * the other shows a command as a bordered chip; both read their colors from LocalRdTokens when
 * composed.
 */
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
        SayBody(bubble.text, color = tokens.text, collapseAfter = maxLines)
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

/*
 * Renders one step of an activity's progress as a header row, with an optional command chip and
 * optional thinking text below it. The header holds a status mark, a label, the elapsed time and,
 * when there is thinking text, a chevron. Two separate booleans in remembered state, both keyed by
 * the step's id, control whether the command and the thinking are expanded. Tapping the header
 * toggles the thinking, and tapping the chip toggles the command. Colors and text styles come from
 * the design-system composition locals read at the top.
 */
// Draws one activity step with its status mark, label, elapsed time, thinking text and command.
@Composable
internal fun StepRow(
    step: ActivityStep,
    modifier: Modifier = Modifier,
) {
    // Both values are read from composition locals, so the row uses whatever token and type values
    // the enclosing composition provides.
    val rd = LocalRdTokens.current
    val type = LocalRdType.current
    // Status color of the mark.
    val statusColor = when (step.status) {
        // Any status other than these three falls through to the muted text3 color.
        StepStatus.OK -> brand2
        StepStatus.RUNNING -> amber
        StepStatus.FAILED -> danger
        else -> rd.text3
    }
    // Keyed on step.id, so when the row is recomposed with a different step, the command starts
    // collapsed again instead of keeping the previous step's state.
    var cmdExpanded by remember(step.id) { mutableStateOf(false) }
    val thinking = step.thinking
    // This one flag decides whether the header is clickable, which mark is drawn and whether a
    // chevron appears. A non-null empty string still counts as thinking.
    val hasThinking = thinking != null
    // The step's thinking text, if any, stays collapsed until its row is tapped.
    var thinkingExpanded by remember(step.id) { mutableStateOf(false) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The header is clickable only when there is thinking text. Otherwise the plain Modifier
        // adds nothing, so no click handling or click label is attached.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            modifier = modifier
                .fillMaxWidth()
                .then(
                    if (hasThinking) {
                        // The clip comes before clickable so the ripple stays inside the rounded
                        // corners. The click label names the action a tap will perform, so it
                        // flips with the current state.
                        Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(
                                onClickLabel = stringResource(
                                    if (thinkingExpanded) R.string.p_collapse_thinking
                                    else R.string.p_expand_thinking,
                                ),
                            ) { thinkingExpanded = !thinkingExpanded }
                    } else {
                        Modifier
                    },
                ),
        ) {
            // The mark itself: a check/x glyph when the step finished or failed, a dot while it
            // runs; a softer dot when there's thinking text to reveal instead.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(
                        if (hasThinking) rd.text3.copy(alpha = 0.12f)
                        else statusColor.copy(alpha = 0.16f),
                    ),
            ) {
                // Branch order matters here. hasThinking is tested first, so a step with thinking
                // text never shows the check or cross, even when it is OK or FAILED. Its inner dot
                // uses the status color only while RUNNING (amber); otherwise it is text3 at 60%
                // alpha.
                when {
                    hasThinking -> Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(
                                if (step.status == StepStatus.RUNNING) statusColor
                                else rd.text3.copy(alpha = 0.6f),
                            ),
                    )
                    step.status == StepStatus.OK -> RdGlyph(
                        RdIcon.Check,
                        statusColor,
                        modifier = Modifier.size(11.dp),
                        weight = 2.4f,
                    )
                    step.status == StepStatus.FAILED -> RdGlyph(
                        RdIcon.Cross,
                        statusColor,
                        modifier = Modifier.size(10.dp),
                        weight = 2.4f,
                    )
                    // A running step without thinking gets a solid amber dot inside the 16%-tinted
                    // circle. Any other status gets a dot at half alpha.
                    step.status == StepStatus.RUNNING -> Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(statusColor),
                    )
                    else -> Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(statusColor.copy(alpha = 0.5f)),
                    )
                }
            }
            // The label takes weight(1f), so it fills the remaining width and ellipsizes on one
            // line, keeping the elapsed time and chevron visible at the end.
            Text(
                text = ActivityRounds.stepLabel(step),
                style = type.caption,
                color = rd.text2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Durations under one second are hidden. For example, 999 ms shows nothing, while 1000
            // ms shows the formatted elapsed text.
            if (step.elapsedMs >= 1_000) {
                Text(text = formatElapsed(step.elapsedMs), style = type.faint, color = rd.text3)
            }
            if (hasThinking) {
                ChevronMark(expanded = thinkingExpanded, color = rd.text3, size = 11.dp)
            }
        }
        // A blank or whitespace-only command is treated like null, so no empty chip is drawn.
        val command = step.command?.takeIf { it.isNotBlank() }
        if (command != null) {
            // The 23 dp start padding equals the 14 dp mark plus the 9 dp header spacing, which
            // lines the chip up with the label above it. Because that padding comes before clip,
            // background and clickable, the tint and ripple cover the inner 8/5 dp padding but not
            // the indent.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 23.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(rd.surface3)
                    .clickable(
                        onClickLabel = stringResource(
                            if (cmdExpanded) R.string.p_collapse_cmd else R.string.p_expand_cmd,
                        ),
                    ) { cmdExpanded = !cmdExpanded }
                    .padding(horizontal = 8.dp, vertical = 5.dp),
            ) {
                ChevronMark(expanded = cmdExpanded, color = rd.text3, size = 11.dp)
                // When collapsed, the command shows one line. When expanded, it allows up to 12
                // lines, and longer commands still end in an ellipsis.
                Text(
                    text = command,
                    style = type.mono,
                    color = rd.brandText,
                    maxLines = if (cmdExpanded) 12 else 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // This tests the local thinking value rather than hasThinking, so the smart cast passes
        // SayBody a non-null String. It uses the same 23 dp indent as the command chip.
        if (thinking != null && thinkingExpanded) {
            SayBody(
                thinking,
                rd.text2,
                8,
                true,
                modifier = Modifier.padding(start = 23.dp),
            )
        }
    }
}

/*
 * Draws one activity stage as a tappable rounded card. The background and border turn amber when
 * stage.live is set. Below the header, an optional counts row appears, and when expanded the
 * stage's steps follow, each drawn by StepRow. The caller owns the expansion state: a tap only
 * calls onToggle, so the step list appears or disappears only once the caller passes back a new
 * expanded value. The title and the command and failure counts come from ActivityRounds.headline,
 * while the file and line counts come from stage.diff.
 */
// One stage: its header, its diff and command counts, and the list of its steps when expanded.
@Composable
fun StageBlock(
  stage: ActivityStage,
  expanded: Boolean,
  onToggle: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val t = LocalRdTokens.current
  // Computed once per composition and shared by the title text, the hasDiff test and both count
  // labels below.
  val headline = ActivityRounds.headline(stage)
  val shape = RoundedCornerShape(13.dp)
  // Clipping comes before the background and border so both follow the 13dp rounded corners.
  // Because clickable sits on the outer Column, taps on the counts row also reach onToggle.
  Column(
    modifier
      .fillMaxWidth()
      .clip(shape)
      .background(if (stage.live) amber.copy(alpha = 0.08f) else t.surface2)
      .border(1.dp, if (stage.live) amber.copy(alpha = 0.40f) else t.line, shape)
      .clickable(onClick = onToggle),
  ) {
    // ---- Stage header
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // A live stage shows a solid 8dp amber dot, and any other stage shows a 14dp check in
      // brand2.
      if (stage.live) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(amber))
      } else {
        RdGlyph(RdIcon.Check, tint = brand2, modifier = Modifier.size(14.dp), weight = 2.2f)
      }
      // The weight(1f) modifier gives the title all leftover width, so a long title ellipsizes
      // instead of pushing the elapsed label and chevron out of the row.
      Text(
        headline.title,
        style = LocalRdType.current.caption.copy(fontWeight = FontWeight.SemiBold),
        color = t.text2,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f),
      )
      // Elapsed time is shown only once it reaches a full second.
      if (stage.elapsedMs >= 1_000) {
        Text(
          formatElapsedLabel(stringResource(R.string.metric_elapsed), stage.elapsedMs),
          style = LocalRdType.current.faint,
          color = t.text3,
        )
      }
      ChevronMark(expanded, t.text3, 13.dp)
    }

    // ---- Diff, command and failure counts
    val diff = stage.diff
    // Any nonzero count makes the row appear. For example, a null diff with 2 commands shows only
    // the commands label.
    val hasDiff =
      (diff != null && (diff.files > 0 || diff.added > 0 || diff.deleted > 0)) ||
        headline.commands > 0 ||
        headline.failed > 0
    if (hasDiff) {
      Row(
        Modifier.fillMaxWidth().padding(start = 34.dp, end = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
      ) {
        // Added and deleted counts appear only inside this block, so a diff with files = 0 and
        // added = 5 shows no line counts.
        diff?.takeIf { it.files > 0 }?.let { d ->
          Text(stringResource(R.string.p_files_count, d.files), style = LocalRdType.current.faint, color = t.text3)
          if (d.added > 0) Text(
            "+${d.added}",
            style = LocalRdType.current.faint,
            color = brand2,
          )
          if (d.deleted > 0) Text(
            "\u2212${d.deleted}",
            style = LocalRdType.current.faint,
            color = danger,
          )
        }
        if (headline.commands > 0) {
          Text(
            stringResource(R.string.p_commands_run, headline.commands),
            style = LocalRdType.current.faint,
            color = t.text3,
          )
        }
        if (headline.failed > 0) {
          Text(
            stringResource(R.string.p_failures_count, headline.failed),
            style = LocalRdType.current.faint,
            color = danger,
          )
        }
      }
    }

    // ---- Steps (expanded)
    if (expanded) {
      Column(
        Modifier.padding(start = 13.dp, end = 13.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Steps render in list order, and an empty list leaves only the padded, empty column.
        stage.steps.forEach { StepRow(it) }
      }
    }
  }
}

/*
 * Renders a CodeDiff as one vertical Compose column, taking colours and text styles from the
 * design-system composition locals supplied by the surrounding theme.
 */
// Draws the diff view: a caption when the diff is oversize, then each changed file with its
// added and deleted counts and every hunk line.
@Composable
fun DiffView(diff: CodeDiff, modifier: Modifier = Modifier) {
    val c = LocalRdTokens.current
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The caption is only a notice; every entry in diff.files is still drawn below it.
        if (diff.oversize) {
            Text(stringResource(R.string.p_diff_oversize), color = amber, style = LocalRdType.current.caption)
        }
        for (file in diff.files) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Weight 1f gives the path all width left after the two counts, so the counts stay
                // at the right edge and a long path gets less room instead of pushing them out.
                Text(file.path, modifier = Modifier.weight(1f), color = c.text, style = LocalRdType.current.mono)
                Text("+${file.added}", color = brand2, style = LocalRdType.current.faint)
                // The prefix is a Unicode minus sign, not a hyphen.
                Text("−${file.deleted}", color = danger, style = LocalRdType.current.faint)
            }
            // Hunks are flattened with no separator or header, so a file's hunks appear as one
            // continuous run of lines under its row.
            for (hunk in file.hunks) for (line in hunk.lines) {
                DiffLineRow(line)
            }
        }
    }
}

/*
 * Renders a progress stream as Compose UI: a private row draws one diff line, and RoundStream
 * stacks round cards, loose chat bubbles and an optional folded label in one column. RoundStream
 * derives each round's key and open state through ActivityRounds. The caller owns the per-round
 * choices and expanded stages, and receives toggles through the callbacks.
 */
@Composable
private fun DiffLineRow(line: DiffLine) {
    val t = LocalRdTokens.current
    // Picks background and text colour together per op: ADD and DEL get a 10% tint of brand or
    // danger, and CTX stays transparent with secondary text.
    val (bg, fg) = when (line.op) {
        DiffOp.ADD -> brand.copy(alpha = 0.10f) to t.diffAdd
        DiffOp.DEL -> danger.copy(alpha = 0.10f) to t.diffDel
        DiffOp.CTX -> Color.Transparent to t.text2
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The marker sits in a fixed 14dp monospaced column, and CTX uses a space, so text starts
        // at the same x for every op.
        val mark = when (line.op) { DiffOp.ADD -> "+"; DiffOp.DEL -> "-"; DiffOp.CTX -> " " }
        Text(mark, color = fg, style = LocalRdType.current.mono, modifier = Modifier.width(14.dp))
        // Weight 1 gives the text all remaining width, so long lines wrap there instead of pushing
        // the marker.
        Text(line.text, color = fg, style = LocalRdType.current.mono, modifier = Modifier.weight(1f))
    }
}

/** Shows the activity rounds, then the loose chat bubbles, and a folded label when [folded] is set. */
@Composable
fun RoundStream(
    rounds: List<ActivityRound>,
    looseSay: List<SayBubble>,
    roundChoices: Map<String, Boolean>,
    onToggleRound: (String, Boolean) -> Unit,
    expandedStages: Set<String>,
    onToggleStage: (String) -> Unit,
    folded: Boolean,
    modifier: Modifier = Modifier,
) {
    // This is the round count, not the last index: with 3 rounds it is 3 while i runs 0..2.
    val last = rounds.size
    // Keys are computed once and read by position, so they must line up one-to-one with rounds.
    val keys = ActivityRounds.keysOf(rounds)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        rounds.forEachIndexed { i, round ->
            val key = keys[i]
            val open = ActivityRounds.roundOpen(key, i, last, roundChoices)
            // The toggle sends the open value from this composition, so the handler gets the state
            // before the flip.
            RoundCard(round, i, last, open,
                { onToggleRound(key, open) },
                expandedStages, onToggleStage)
        }
        // Loose bubbles always render after every round, picked by role.
        looseSay.forEach { b -> when (b.role) { SayRole.USER -> UserBubble(b.text, b.image, 0); SayRole.ASSISTANT -> AssistantBubble(b) } }
        if (folded) SectionLabel(stringResource(R.string.progress_folded))
    }
}

/*
 * Renders one round of an activity session: an optional user bubble, the round's visible stages,
 * an optional assistant bubble and a label when the round is truncated. A session with one round
 * shows that content flat, with no header. With several rounds it becomes a bordered card whose
 * tappable header folds or unfolds the body through onToggle. The card keeps no state itself: the
 * caller owns both the round's expanded flag and the set of expanded stage ids, and it updates
 * them when onToggle and onStageToggle fire. A round with any live stage gets an amber tint, an
 * amber border and an amber dot.
 */
/**
 * index is zero-based and is shown as index + 1, so index 0 reads as round 1. total only decides
 * whether the round is drawn flat or as a card.
 */
@Composable
private fun RoundCard(
    round: ActivityRound,
    index: Int,
    total: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    expandedStages: Set<String>,
    onStageToggle: (String) -> Unit,
) {
    val t = LocalRdTokens.current
    // All later decisions use the stages that ActivityRounds.visibleStages returns, not the raw
    // round: the live flag, the stage count and the preview fallback.
    val stages = ActivityRounds.visibleStages(round)
    val live = stages.any { it.live }
    // The count from ActivityRounds.rowCount only appears in the header, and only when it is above
    // zero.
    val lineCount = ActivityRounds.rowCount(round)

    // Panel header (ordinal · elapsed · counts · chevron) shows when the
    // session has more than one round; a single-round session renders the
    // body flat.
    //
    // The folded header keeps a one-line preview: the round's user line, or
    // else the headline title of its first stage.
    val innerContent: @Composable () -> Unit = {
        round.user?.takeIf { it.isNotBlank() }?.let { UserBubble(it, body = 0) }
        stages.forEach { s ->
            StageBlock(s, expanded = s.id in expandedStages || s.live, onToggle = { onStageToggle(s.id) })
        }
        round.assistant?.takeIf { it.isNotBlank() }?.let { AssistantBubble(SayBubble(SayRole.ASSISTANT, it)) }
        if (round.truncated) SectionLabel(stringResource(R.string.p_round_folded))
    }
    // A total of 0 or 1 takes this branch, and expanded and onToggle are ignored here, so the body
    // is always shown in full.
    if (total <= 1) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) { innerContent() }
        return
    }

    // The same shape is passed to clip and border so that the tinted background and the outline
    // share corners.
    val cardShape = RoundedCornerShape(14.dp)
    Column(
        Modifier.fillMaxWidth()
            .clip(cardShape)
            .background(if (live) amber.copy(alpha = 0.05f) else t.surface)
            .border(1.dp, if (live) amber.copy(alpha = 0.45f) else t.line, cardShape),
    ) {
        // Header — tap to fold the whole round.
        Column(
            Modifier.fillMaxWidth()
                .clickable(
                    onClickLabel = stringResource(
                        if (expanded) R.string.p_collapse_round else R.string.p_expand_round,
                    ),
                    onClick = onToggle,
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot repeats the card's live tint, so the header alone shows that a stage is
            // still running.
            if (live) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(amber))
            }
            Text(
                stringResource(R.string.p_round_index, index + 1),
                color = t.text2, style = LocalRdType.current.caption.copy(fontWeight = FontWeight.SemiBold),
            )
            // A null or zero duration drops the elapsed label. Seconds become milliseconds for
            // formatElapsedLabel, so 90 becomes 90000.
            round.durSecs?.takeIf { it > 0 }?.let { d ->
                Text(
                    formatElapsedLabel(stringResource(R.string.metric_elapsed), d * 1000),
                    color = t.text3, style = LocalRdType.current.faint,
                )
            }
            // The stage count is hidden when no visible stages remain.
            if (stages.isNotEmpty()) {
                Text(
                    stringResource(R.string.p_stages_count, stages.size),
                    color = t.text3, style = LocalRdType.current.faint,
                )
            }
            if (lineCount > 0) {
                Text(
                    stringResource(R.string.p_lines_count, lineCount),
                    color = t.text3, style = LocalRdType.current.faint,
                )
            }
            // The weighted spacer takes the leftover width and pushes the expand or collapse label
            // and the chevron to the end of the row.
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(if (expanded) R.string.p_collapse else R.string.p_expand),
                    color = t.brandText, style = LocalRdType.current.faint,
                )
                ChevronMark(expanded, t.brandText, 11.dp)
            }
        }

        // Folded preview — see comment above. One line, never more.
        if (!expanded) {
            // A blank user line counts as missing, so the preview falls back to the first stage's
            // headline title. With no user line and no stages the preview is null and nothing is
            // drawn.
            val preview = round.user?.takeIf { it.isNotBlank() }
                ?: stages.firstOrNull()?.let { ActivityRounds.headline(it).title }
            if (preview != null) {
                Text(
                    preview,
                    color = t.text3,
                    style = LocalRdType.current.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        } // end tap-to-toggle header column

        // Body — hairline-separated, moderate indentation (flat, not nested cards).
        if (expanded) {
            // The hairline is drawn only when the body is open, so a folded card ends at its
            // header.
            Box(Modifier.fillMaxWidth().height(1.dp).background(t.line))
            // The same innerContent as the flat branch is used, so the card body and a
            // single-round session show identical content.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) { innerContent() }
        }
    }
}
