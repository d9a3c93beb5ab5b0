/*
 * Renders one round of an activity session: an optional user bubble, the round's visible stages,
 * an optional assistant bubble and a label when the round is truncated. A session with one round
 * shows that content flat, with no header. With several rounds it becomes a bordered card whose
 * tappable header folds or unfolds the body through onToggle. The card keeps no state itself: the
 * caller owns both the round's expanded flag and the set of expanded stage ids, and it updates
 * them when onToggle and onStageToggle fire. A round with any live stage gets an amber tint, an
 * amber border and an amber dot.
 */
package dev.beldevio.mobile.feature.progress

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.ChevronMark
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.components.formatElapsedLabel
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.domain.model.ActivityRound
import dev.beldevio.mobile.domain.model.ActivityRounds
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SayRole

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
        round.user?.takeIf { it.isNotBlank() }?.let { UserBubble(it, source = 0) }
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
