/*
 * Renders one step of an activity's progress as a header row, with an optional command chip and
 * optional thinking text below it. The header holds a status mark, a label, the elapsed time and,
 * when there is thinking text, a chevron. Two separate booleans in remembered state, both keyed by
 * the step's id, control whether the command and the thinking are expanded. Tapping the header
 * toggles the thinking, and tapping the chip toggles the command. Colors and text styles come from
 * the design-system composition locals read at the top.
 */
package dev.beldevio.mobile.feature.progress

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.ChevronMark
import dev.beldevio.mobile.components.formatElapsed
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.domain.model.ActivityRounds
import dev.beldevio.mobile.domain.model.ActivityStep
import dev.beldevio.mobile.domain.model.StepStatus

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
                        strokeWidth = 2.4f,
                    )
                    step.status == StepStatus.FAILED -> RdGlyph(
                        RdIcon.Cross,
                        statusColor,
                        modifier = Modifier.size(10.dp),
                        strokeWidth = 2.4f,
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
