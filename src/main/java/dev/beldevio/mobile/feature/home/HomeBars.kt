/*
 * The bars around the home screen's content: the top bar, the group header shared with the
 * drawer, the bottom composer with its tool-ask bar, and the attach tile. Stateless apart from
 * whether the attach panel is open; every action leaves through a callback.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.agent.Attachment
import dev.beldevio.mobile.components.AttachKind
import dev.beldevio.mobile.components.ChevronMark
import dev.beldevio.mobile.components.ComposerKey
import dev.beldevio.mobile.components.GlyphTool
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.LiveChip
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.components.SessionRow
import dev.beldevio.mobile.components.StatusDot
import dev.beldevio.mobile.components.attachDescription
import dev.beldevio.mobile.components.attachIcon
import dev.beldevio.mobile.components.attachLabel
import dev.beldevio.mobile.components.planComposerKey
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.brandInk
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.RouteKind
import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.feature.drawer.isLocalSession
import dev.beldevio.mobile.feature.drawer.localTitleOf
import dev.beldevio.mobile.feature.attach.AttachImage
import dev.beldevio.mobile.feature.update.UpdatePhase
import dev.beldevio.mobile.feature.update.UpdateUiState
import dev.beldevio.mobile.feature.update.progressText
import dev.beldevio.mobile.feature.update.updateBannerVisible
import dev.beldevio.mobile.state.ComposerHint
import dev.beldevio.mobile.state.HomeUiState
import dev.beldevio.mobile.state.LocalAsk
import dev.beldevio.mobile.state.SessionGroup
import dev.beldevio.mobile.state.SessionGrouping

/**
 * 顶栏：菜单、标题与连接状态（点了去连接）、有会话在跑时的「进行中」胶囊（点了打开它）、
 * 选中会话时的「新建」（回到列表）、铃铛与待确认数。
 */
@Composable
fun HomeTopBar(
    state: HomeUiState,
    onMenu: () -> Unit,
    onConnect: () -> Unit,
    title: String,
    connected: Boolean,
    onNotifications: () -> Unit,
    onSelect: (String) -> Unit,
    badgeCount: Int?,
    onNewTask: () -> Unit,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    val (dotColor, connLabel) = when (val c = state.connection) {
        is ConnectionState.Connected -> brand2 to stringResource(if (c.route == RouteKind.LAN) R.string.conn_lan else R.string.conn_relay)
        is ConnectionState.Reconnecting -> amber to stringResource(R.string.conn_reconnecting_short)
        ConnectionState.Pairing -> amber to stringResource(R.string.conn_pairing_short)
        is ConnectionState.KeyMismatch -> danger to stringResource(R.string.conn_key_mismatch_short)
        is ConnectionState.Offline -> tokens.text3 to stringResource(R.string.conn_offline_short)
        ConnectionState.Unpaired -> tokens.text3 to stringResource(R.string.home_connect_pc_short)
    }
    val running = state.sessions.firstOrNull { it.status == SessionStatus.RUNNING && it.id != state.selectedId }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        GlyphTool(RdIcon.Menu, stringResource(R.string.c_open_menu), onMenu)
        Column(Modifier.weight(1f)) {
            Text(title, color = tokens.text, style = type.navTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(
                Modifier.clip(RoundedCornerShape(6.dp)).clickable(role = Role.Button, onClick = onConnect)
                    .semantics { contentDescription = connLabel },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                StatusDot(dotColor, live = connected, size = 6.dp)
                Text(connLabel, color = tokens.text3, style = type.faint, maxLines = 1)
            }
        }
        running?.let { s ->
            LiveChip(
                stringResource(R.string.home_group_running),
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable { onSelect(s.id) },
            )
        }
        if (state.selectedId != null && !isLocalSession(state.selectedId)) {
            GlyphTool(RdIcon.NewNote, stringResource(R.string.drawer_new), onNewTask)
        }
        GlyphTool(RdIcon.Bell, stringResource(R.string.notif_title), onNotifications, badge = badgeCount ?: 0)
    }
}

/** 一组会话的标题行：名字、条数、在跑/待批的标记和折叠箭头；[drawer] 时更紧凑。 */
@Composable
fun GroupHeader(group: SessionGroup, expanded: Boolean, onToggle: () -> Unit, drawer: Boolean = false) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    val action = stringResource(if (expanded) R.string.home_group_collapse else R.string.home_group_expand)
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClickLabel = action, onClick = onToggle)
            .padding(horizontal = if (drawer) 4.dp else 6.dp, vertical = if (drawer) 6.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ChevronMark(expanded, tokens.text3, if (drawer) 10.dp else 12.dp)
        Text(
            group.label, Modifier.weight(1f, fill = false), color = tokens.text,
            style = (if (drawer) type.caption else type.body).copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (group.live) StatusDot(brand2, live = true, size = 6.dp)
        if (group.pendingConfirmations > 0) {
            LiveChip("${stringResource(R.string.c_badge_pending)} ${group.pendingConfirmations}", color = amber)
        }
        Spacer(Modifier.weight(1f))
        Text(stringResource(R.string.home_group_count, group.sessions.size), color = tokens.text3, style = type.faint)
    }
}

/**
 * 底部输入区：提示条、本机工具确认条、引用与附件、附件面板，以及输入框和它的一键
 * （加号 / 发送 / 停止 / 收起，见 [planComposerKey]）与语音键。
 */
@Composable
fun BottomComposer(
    text: String,
    hint: ComposerHint?,
    placeholder: String,
    onSend: () -> Unit,
    enabled: Boolean,
    busy: Boolean,
    listening: Boolean,
    canStop: Boolean,
    localAsk: LocalAsk?,
    quote: String?,
    onStop: () -> Unit,
    onTextChange: (String) -> Unit,
    onImagePreview: (String) -> Unit,
    onVoice: () -> Unit,
    onDismissHint: () -> Unit,
    onCopy: () -> Unit,
    cameraUsable: Boolean,
    onLocalAllow: () -> Unit,
    onLocalDeny: () -> Unit,
    canAttach: Boolean,
    voiceNote: String?,
    attachment: Attachment?,
    onAttachRemove: () -> Unit,
    onClearQuote: () -> Unit,
    local: Boolean,
    onAttachPick: ((AttachKind) -> Unit)?,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    val attachOpen = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().background(tokens.surface).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        hint?.let { h ->
            val copyLabel = hintCopyDraftLabel(h.copyDraft, text, true)
            InfoBanner(
                h.text, copyLabel, color = if (h.copyDraft) amber else tokens.infoBlue,
                onDismiss = onDismissHint, onAction = if (copyLabel != null) onCopy else null,
            )
        }
        localAsk?.let { ask -> LocalAskBar(ask, onLocalAllow, onLocalDeny) }
        quote?.let { q ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(tokens.surface2)
                    .padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(q, Modifier.weight(1f), color = tokens.text2, style = type.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
                GlyphTool(RdIcon.Close, stringResource(R.string.quote_cancel), onClearQuote, size = 36.dp)
            }
        }
        attachment?.let { att ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                when (att) {
                    is Attachment.Image -> AttachImage(att.dataUrl, 64.dp, 64.dp, onPreview = { onImagePreview(att.dataUrl) })
                    is Attachment.TextFile -> RdGlyph(RdIcon.Folder, tokens.text2, Modifier.size(20.dp))
                }
                Text(att.label(), Modifier.weight(1f), color = tokens.text2, style = type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                GlyphTool(RdIcon.Close, stringResource(R.string.attach_remove), onAttachRemove, size = 36.dp)
            }
        }
        voiceNote?.let { Text(it, color = tokens.text3, style = type.faint) }
        AnimatedVisibility(attachOpen.value) {
            with(AttachTileRow(cameraUsable, onAttachPick, attachOpen)) { Content() }
        }
        val key = planComposerKey(text.isNotBlank() || quote != null, busy, canStop, attachOpen.value, canAttach && onAttachPick != null)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(tokens.surface2)
                    .border(1.dp, tokens.line2, RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                if (text.isEmpty()) {
                    Text(
                        if (listening) stringResource(R.string.home_voice_listening) else placeholder,
                        color = tokens.text3, style = type.body,
                    )
                }
                BasicTextField(
                    value = text,
                    onValueChange = onTextChange,
                    textStyle = type.body.copy(color = tokens.text),
                    cursorBrush = SolidColor(brand2),
                    maxLines = 6,
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
                )
            }
            GlyphTool(
                RdIcon.Mic, stringResource(if (listening) R.string.c_listening else R.string.c_use_voice), onVoice,
                tint = if (listening) brand2 else null,
            )
            val (icon, label, action) = when (key) {
                ComposerKey.Plus -> Triple(RdIcon.Plus, stringResource(R.string.c_add_content)) { attachOpen.value = true }
                ComposerKey.Close -> Triple(RdIcon.Close, stringResource(R.string.c_collapse_attach)) { attachOpen.value = false }
                ComposerKey.Stop -> Triple(RdIcon.Stop, stringResource(R.string.c_stop), onStop)
                ComposerKey.Send -> Triple(
                    RdIcon.Send,
                    stringResource(if (local) R.string.home_submit_local else R.string.c_send),
                    onSend,
                )
            }
            val on = enabled || key == ComposerKey.Stop
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(20.dp))
                    .background(if (key == ComposerKey.Send || key == ComposerKey.Stop) brand else tokens.surface2)
                    .clickable(enabled = on, role = Role.Button, onClick = action)
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                RdGlyph(icon, if (key == ComposerKey.Send || key == ComposerKey.Stop) brandInk else tokens.text2, Modifier.size(18.dp))
            }
        }
    }
}

/** 本机助手要动手前的确认条：要做什么、放行或拒绝。 */
@Composable
private fun LocalAskBar(ask: LocalAsk, onAllow: () -> Unit, onDeny: () -> Unit) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(amber.copy(alpha = 0.12f))
            .border(1.dp, amber.copy(alpha = 0.4f), RoundedCornerShape(12.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.home_local_ask_title), color = tokens.text3, style = type.faint)
        Text(ask.title, color = tokens.text, style = type.bodyStrong)
        if (ask.detail.isNotBlank()) Text(ask.detail, color = tokens.text2, style = type.caption, maxLines = 6, overflow = TextOverflow.Ellipsis)
        Text(stringResource(R.string.home_local_ask_note), color = tokens.text3, style = type.faint)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RdButton(stringResource(R.string.home_ask_deny), onDeny, Modifier.weight(1f))
            RdButton(stringResource(R.string.home_ask_allow), onAllow, Modifier.weight(1f), primary = true)
        }
    }
}

/** 附件面板里的一格：图标和名字，点了报这一种。 */
@Composable
fun AttachTile(kind: AttachKind, onClick: () -> Unit) {
    val tokens = LocalRdTokens.current
    val desc = stringResource(attachDescription(kind))
    Column(
        Modifier.width(72.dp).clip(RoundedCornerShape(12.dp)).background(tokens.surface2)
            .clickable(role = Role.Button, onClickLabel = desc, onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        RdGlyph(attachIcon(kind), tokens.text2, desc, Modifier.size(22.dp))
        Text(stringResource(attachLabel(kind)), color = tokens.text2, style = LocalRdType.current.caption)
    }
}

private fun Attachment.label(): String = when (this) {
    is Attachment.Image -> name
    is Attachment.TextFile -> name
}
