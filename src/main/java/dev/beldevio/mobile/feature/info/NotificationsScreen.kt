/*
 * The notifications page: the desktop's pending confirmations, each with what it wants to do, on
 * what, how risky and whether it can be undone, and allow / deny. With nothing pending it says why
 * (offline, tasks still running, nothing at all) and offers the way to connect when offline.
 */
package dev.beldevio.mobile.feature.info

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.EmptyState
import dev.beldevio.mobile.components.LiveChip
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.Decision
import dev.beldevio.mobile.domain.model.RiskLevel
import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.domain.model.SessionSummary

/** 通知页：待你批准的确认，逐条放行或拒绝。 */
@Composable
fun NotificationsScreen(
    pending: List<Confirmation>,
    sessions: List<SessionSummary>,
    connection: ConnectionState,
    onDecide: (String, Decision) -> Unit,
    onEdit: () -> Unit,
    onBack: () -> Unit,
) {
    val tokens = LocalRdTokens.current
    val connected = connection is ConnectionState.Connected
    Column(Modifier.fillMaxSize().background(tokens.surface).systemBarsPadding()) {
        RdTopBar(
            title = stringResource(R.string.notif_title),
            onBack = onBack,
            subtitle = stringResource(if (pending.isEmpty()) R.string.notif_subtitle_empty else R.string.notif_subtitle_pending),
        )
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (!connected) item(key = "offline", content = `ComposableSingletons$NotificationsScreenKt`.lambda_1)
            if (pending.isEmpty()) {
                item(key = "empty") {
                    val running = sessions.any {
                        it.status == SessionStatus.RUNNING || it.status == SessionStatus.PLANNING
                    }
                    EmptyState(
                        icon = RdIcon.Bell,
                        title = stringResource(R.string.notif_empty_none_title),
                        body = stringResource(
                            when {
                                !connected -> R.string.notif_empty_body_offline
                                running -> R.string.notif_empty_sessions_waiting
                                sessions.isNotEmpty() -> R.string.notif_empty_body_sessions
                                else -> R.string.notif_empty_body_connected
                            },
                        ),
                        actionLabel = if (!connected) stringResource(R.string.notif_connect_action) else null,
                        onAction = if (!connected) onEdit else null,
                    )
                }
            } else {
                item(key = "awaiting", content = `ComposableSingletons$NotificationsScreenKt`.lambda_2)
                items(pending, key = { it.id }) { c ->
                    // The session the confirmation belongs to, matched by its task.
                    val session = sessions.firstOrNull { it.id == c.taskId || it.progress?.taskId == c.taskId }
                    ConfirmationCard(c, session?.title, onDecide)
                }
            }
        }
    }
}

@Composable
private fun ConfirmationCard(c: Confirmation, sessionTitle: String?, onDecide: (String, Decision) -> Unit) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    val tint = when (c.risk) {
        RiskLevel.INFO -> tokens.infoBlue
        RiskLevel.WARN -> amber
        RiskLevel.DESTRUCTIVE -> danger
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(tokens.surface2)
            .border(1.dp, tint.copy(alpha = 0.4f), RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        sessionTitle?.let {
            Text("${stringResource(R.string.notif_pending_prefix)} $it", color = tokens.text3, style = type.faint, maxLines = 1)
        }
        Text(c.action, color = tokens.text, style = type.bodyStrong)
        c.target?.takeIf { it.isNotBlank() }?.let { Text(it, color = tokens.text2, style = type.mono, maxLines = 3) }
        if (c.riskNote.isNotBlank()) Text(c.riskNote, color = tint, style = type.caption)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            LiveChip(
                stringResource(if (c.rollbackable) R.string.notif_rollbackable else R.string.notif_not_rollbackable),
                color = if (c.rollbackable) brand2 else amber,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RdButton(stringResource(R.string.notif_deny), { onDecide(c.id, Decision.DENY) }, Modifier.weight(1f), danger = true)
            RdButton(stringResource(R.string.notif_allow), { onDecide(c.id, Decision.ALLOW) }, Modifier.weight(1f), primary = true)
        }
    }
}
