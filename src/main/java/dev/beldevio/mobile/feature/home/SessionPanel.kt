/*
 * Renders the detail panel for one selected session. It draws a status chip with a close control,
 * a metrics line built from the summary's progress, the round stream or an empty-state message,
 * any load error, a foldable code diff, the deliverables row, the two-step cancel and a cancelled
 * banner. Everything shown comes from the SessionSummary and SessionDetail passed in; every user
 * action goes straight out through a callback. The only state held here is whether the diff is
 * unfolded, and it is keyed to the session id.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.ErrorState
import dev.beldevio.mobile.components.LiveChip
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.components.SkeletonCard
import dev.beldevio.mobile.components.TwoStepActionButton
import dev.beldevio.mobile.components.formatElapsedLabel
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.domain.model.ActivityRounds
import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.domain.model.SessionSummary
import dev.beldevio.mobile.feature.progress.DiffView
import dev.beldevio.mobile.feature.progress.RoundStream
import dev.beldevio.mobile.state.SessionDetail

/**
 * The panel shown for a selected session: status, progress, the round stream,
 * the code diff, deliverables and the two-step cancel.
 */

/**
 * True when the session has no flow yet, or its flow has nothing to display.
 */
internal fun nothingBack(detail: SessionDetail): Boolean =
    detail.flow?.let { ActivityRounds.display(it).isEmpty() } != false

@Composable
fun SessionPanel(
    summary: SessionSummary,
    detail: SessionDetail,
    onClose: () -> Unit,
    onToggleStage: (String) -> Unit,
    onToggleRound: (String, Boolean) -> Unit,
    onOpenArtifacts: () -> Unit,
    onRequestCancel: () -> Unit,
    onKeepRunning: () -> Unit,
    onConfirmCancel: () -> Unit,
    onRetry: () -> Unit,
    onDismissCancelled: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalRdTokens.current
    // Only planning, running and awaiting-confirm count as active. The flag picks the empty-state
    // wording and decides whether the cancel button appears; done, failed, cancelled and idle
    // sessions get neither.
    val active = summary.status == SessionStatus.RUNNING ||
        summary.status == SessionStatus.PLANNING ||
        summary.status == SessionStatus.AWAITING_CONFIRM
    // A new session starts with its diff folded, not with the previous one's state.
    var diffOpen by remember(detail.sessionId) { mutableStateOf(false) }
    // Sections are stacked in a fixed order with 10dp gaps; any section whose data is absent is
    // simply left out.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {

        summary.progress?.let { p ->
            Text(
                text = p.summary,
                style = LocalRdType.current.caption,
                color = tokens.text2,
                maxLines = 2,
            )
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An idle session gets no chip at all. Every other status gets its label from
            // statusLabel and its colour from statusTint, with text3 as the fallback.
            if (summary.status != SessionStatus.IDLE) {
                LiveChip(statusLabel(summary.status), color = statusTint(summary.status, tokens.text3))
            }
            // The weighted spacer takes the remaining width, so the close hotspot always sits at
            // the end of the row.
            Spacer(Modifier.weight(1f))
            CloseHotspot(onClose, "收起这个会话")
        }

        // The metrics row is skipped entirely when there is no progress and no pending approval.
        // For example, progress null with pendingConfirmations 0 draws nothing.
        if (summary.progress != null || summary.pendingConfirmations > 0) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                summary.progress?.let { p ->
                    Text("${p.percent}%", style = LocalRdType.current.caption,
                        color = tokens.text2)
                    // The step counter is shown only when a total is known, so no count is ever
                    // printed against a total of zero.
                    if (p.stepTotal > 0) {
                        Text("第 ${p.stepIndex}/${p.stepTotal} 步",
                            style = LocalRdType.current.faint, color = tokens.text3)
                    }
                    // Only show the clock once at least a second has elapsed.
                    if (p.elapsedMs >= 1000) {
                        // formatElapsedLabel receives the localised prefix and the raw
                        // milliseconds; a value of 999 ms never reaches it because of the guard
                        // above.
                        Text(formatElapsedLabel(stringResource(R.string.metric_elapsed), p.elapsedMs),
                            style = LocalRdType.current.faint, color = tokens.text3)
                    }
                    // Line counts appear only when at least one file changed. For example, files
                    // 3, added 12, deleted 4 prints +12 −4.
                    p.diff?.let { d ->
                        if (d.files > 0) {
                            Text("+${d.added} −${d.deleted}",
                                style = LocalRdType.current.faint, color = tokens.text3)
                        }
                    }
                }
                // Pending approvals are tinted amber, matching the awaiting-confirm chip colour.
                if (summary.pendingConfirmations > 0) {
                    Text("等 ${summary.pendingConfirmations} 项批准",
                        style = LocalRdType.current.faint, color = amber)
                }
            }
        }

        when {
            // Branches are checked in order, so loading always wins. nothingBack is true when the
            // flow is null or displays no rounds, and the placeholder also needs an empty echo
            // list. Otherwise RoundStream is drawn, with truncated treated as false when there is
            // no flow.
            detail.loading -> SkeletonCard(lines = 2, height = 52)
            // Nothing to show yet: the message depends on whether the session is still moving.
            nothingBack(detail) && detail.echoes.isEmpty() -> Text(
                text = if (active) "还没收到过程，电脑那边一动就会写到这里。" else "这条会话没留下过程记录。",
                style = LocalRdType.current.caption,
                color = tokens.text3,
            )
            else -> RoundStream(
                detail.rounds,
                detail.looseSay,
                detail.roundChoices,
                onToggleRound,
                detail.openStages,
                onToggleStage,
                detail.flow?.truncated ?: false,
            )
        }

        // A failed re-read shows its error with a retry.
        detail.error?.let { message ->
            ErrorState(message, onRetry)
        }

        // Diff as a disclosure row; the full view opens below it.
        detail.diff?.takeIf { it.files.isNotEmpty() }?.let { diff ->
            val label = "代码改动 ${diff.files.size} 个文件"
            // The whole row toggles the diff. Clipping comes before clickable so the ripple
            // follows the rounded corners, and padding comes after it so the touch area includes
            // the padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(11.dp))
                    .background(tokens.surface2)
                    .clickable(onClickLabel = label) { diffOpen = !diffOpen }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                RdGlyph(RdIcon.List, tokens.text2, label, Modifier.size(16.dp))
                Text(label, modifier = Modifier.weight(1f), style = LocalRdType.current.caption.copy(
                    fontWeight = FontWeight.SemiBold),
                    color = tokens.text2)
                // The trailing hint flips between the fold and unfold wording according to
                // diffOpen.
                Text(if (diffOpen) "收起" else "展开",
                    style = LocalRdType.current.faint, color = tokens.text3)
            }
            // DiffView is composed only while unfolded, so a large diff costs nothing when folded.
            if (diffOpen) {
                DiffView(diff)
            }
        }

        // Deliverables row, hidden when nothing was produced.
        if (detail.artifacts.isNotEmpty()) {
            // Unlike the diff row, this row is only painted, not clickable; the button is the
            // single way to open the deliverables.
            Row(
                Modifier.fillMaxWidth()
                    .background(tokens.surface2, RoundedCornerShape(11.dp))
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RdGlyph(RdIcon.Download, tokens.text2, "产物", Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("产物 ${detail.artifacts.size} 个", modifier = Modifier.weight(1f),
                    style = LocalRdType.current.bodyStrong, color = tokens.text)
                // The fixed 76dp width keeps the button the same size whatever the label text.
                RdButton("打开", onClick = onOpenArtifacts, modifier = Modifier.width(76.dp))
            }
        }

        // The armed state lives in detail.confirmCancel, not here. onArm arms the button,
        // onCancel disarms it, and only onConfirm actually cancels.
        if (active) {
            // Cancelling takes two taps: the first arms, the second confirms.
            TwoStepActionButton(
                label = "取消任务",
                confirmLabel = "再点一次确认取消",
                onConfirm = onConfirmCancel,
                modifier = Modifier.fillMaxWidth(),
                armed = detail.confirmCancel,
                onArm = onRequestCancel,
                onCancel = onKeepRunning,
            )
        }

        // The banner does not depend on active, so it can show alongside the cancel button until
        // the status stops reporting running.
        if (detail.cancelled) {
            InfoBanner("已发出取消，任务会在那台电脑上停下", color = brand2, onDismiss = onDismissCancelled)
        }
    }
}

/**
 * The when has no else branch, so adding a SessionStatus constant will not compile until a label
 * is given here.
 */
private fun statusLabel(status: SessionStatus): String = when (status) {
    SessionStatus.PLANNING -> "正在拆计划"
    SessionStatus.RUNNING -> "进行中"
    SessionStatus.AWAITING_CONFIRM -> "等你批准"
    SessionStatus.DONE -> "已完成"
    SessionStatus.FAILED -> "失败"
    SessionStatus.CANCELLED -> "已取消"
    SessionStatus.IDLE -> "空闲"
}

/**
 * Only three statuses get their own colour; all others use the caller's muted colour.
 */
private fun statusTint(status: SessionStatus, mute: Color): Color = when (status) {
    SessionStatus.AWAITING_CONFIRM -> amber
    SessionStatus.DONE -> brand2
    SessionStatus.FAILED -> danger
    else -> mute
}

/** Close glyph with a short caption, framed as a 44dp-high clickable hotspot. */
@Composable
private fun CloseHotspot(onClose: () -> Unit, label: String) {
    val tokens = LocalRdTokens.current
    // The 44dp height gives a comfortable touch target even though the glyph is only 15dp.
    // Clipping before clickable keeps the ripple inside the rounded shape.
    Row(
        modifier = Modifier
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClickLabel = label, onClick = onClose)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The label doubles as the glyph's content description and as the click label for
        // accessibility services.
        RdGlyph(RdIcon.Close, tokens.text3, label, Modifier.size(15.dp))
        Text("收起", style = LocalRdType.current.caption, color = tokens.text3)
    }
}
