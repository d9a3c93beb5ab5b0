/*
 * The home screen: a top bar, the update banner, then either the on-device chat of the selected
 * local session or the list of desktop sessions (notices, progress, groups, the open session's
 * panel), and the composer at the bottom. Everything shown comes from HomeUiState and the values
 * passed in; every action leaves through a callback.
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
 * 首页。选中的是本机会话时主区是本机对话，否则是电脑上的会话列表（点开一条就在列表里展开它的面板）。
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    onMenu: () -> Unit,
    onSelect: (String) -> Unit,
    onPick: () -> Unit,
    onTogglePlan: (String) -> Unit,
    onToggleRound: (String, Boolean) -> Unit,
    onSend: () -> Unit,
    onStopTask: () -> Unit,
    onLocalResolve: (Boolean) -> Unit,
    onConnect: () -> Unit,
    onRefresh: () -> Unit,
    onDismissNotice: () -> Unit,
    onDismissComposerHint: () -> Unit,
    onDraft: (String) -> Unit,
    onNotifications: () -> Unit,
    onCopy: () -> Unit,
    onQuoteMessage: (String) -> Unit,
    onClearQuote: () -> Unit,
    onCanvas: (String) -> Unit,
    onCancelRequest: () -> Unit,
    onCancelKeepRunning: () -> Unit,
    onCancelConfirm: () -> Unit,
    onCancelRetryDetail: () -> Unit,
    onCancelledDismiss: () -> Unit,
    runLabel: String?,
    modelAll: List<Pair<String, String>>,
    modelActiveId: String?,
    onSwitchModel: (String) -> Unit,
    onManageModels: () -> Unit,
    onVoiceTap: () -> Unit,
    voiceListening: Boolean,
    onAttachPick: (AttachKind) -> Unit,
    cameraUsable: Boolean,
    onAttachRemove: () -> Unit,
    onImagePreview: (String) -> Unit,
    updateUi: UpdateUiState,
    onDownloadUpdate: () -> Unit,
    onCancelUpdate: () -> Unit,
    onSnoozeUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
    onReopenUpdate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalRdTokens.current
    val local = isLocalSession(state.selectedId)
    val selected = state.sessions.firstOrNull { it.id == state.selectedId }
    val title = when {
        local -> state.localSessions.firstOrNull { it.id == state.selectedId }?.let { localTitleOf(it) }
            ?: stringResource(R.string.app_name)
        selected != null -> selected.title
        else -> stringResource(R.string.app_name)
    }
    Column(
        modifier.fillMaxSize().background(tokens.surface).systemBarsPadding().imePadding(),
    ) {
        HomeTopBar(
            state, onMenu, onConnect, title, state.connection is ConnectionState.Connected,
            onNotifications, onSelect, state.pendingConfirmations.takeIf { it > 0 }, onPick,
        )
        UpdateBanner(updateUi, onDownloadUpdate, onCancelUpdate, onSnoozeUpdate, onInstallUpdate, onReopenUpdate)
        if (local) {
            ModelPicker(runLabel, modelAll, modelActiveId, onSwitchModel, onManageModels)
            state.localBlocker?.let { InfoBanner(it, color = amber, modifier = Modifier.padding(horizontal = 12.dp)) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (local) {
                androidx.compose.runtime.CompositionLocalProvider(
                    dev.beldevio.mobile.feature.progress.LocalBubbleQuote provides onQuoteMessage,
                    dev.beldevio.mobile.feature.progress.LocalBubblePreview provides onImagePreview,
                ) {
                    LocalTranscriptSection(state).Content()
                }
            } else {
                RemoteList(
                    state, selected, onSelect, onPick, onTogglePlan, onToggleRound, onConnect, onRefresh,
                    onDismissNotice, onQuoteMessage, onImagePreview, onCanvas, onCancelRequest,
                    onCancelKeepRunning, onCancelConfirm, onCancelRetryDetail, onCancelledDismiss,
                )
            }
        }
        val placeholder = when {
            local -> stringResource(R.string.home_composer_hint)
            selected != null -> stringResource(R.string.composer_hint_followup)
            else -> stringResource(R.string.composer_hint)
        }
        BottomComposer(
            state.composerDraft, state.composerHint, placeholder, onSend, !state.sending,
            state.sending || state.localRunning, voiceListening, local && state.localRunning, state.localAsk,
            state.quotedText, onStopTask, onDraft, onImagePreview, onVoiceTap, onDismissComposerHint, onCopy,
            cameraUsable, { onLocalResolve(true) }, { onLocalResolve(false) }, state.attachment == null,
            state.fileVoiceNote, state.attachment, onAttachRemove, onClearQuote, local, onAttachPick,
        )
    }
}

/** 电脑会话这一路的列表：提示、进行中、分组，以及选中会话的面板。 */
@Composable
private fun RemoteList(
    state: HomeUiState,
    selected: dev.beldevio.mobile.domain.model.SessionSummary?,
    onSelect: (String) -> Unit,
    onPick: () -> Unit,
    onTogglePlan: (String) -> Unit,
    onToggleRound: (String, Boolean) -> Unit,
    onConnect: () -> Unit,
    onRefresh: () -> Unit,
    onDismissNotice: () -> Unit,
    onQuoteMessage: (String) -> Unit,
    onImagePreview: (String) -> Unit,
    onCanvas: (String) -> Unit,
    onCancelRequest: () -> Unit,
    onCancelKeepRunning: () -> Unit,
    onCancelConfirm: () -> Unit,
    onCancelRetryDetail: () -> Unit,
    onCancelledDismiss: () -> Unit,
) {
    val list = rememberLazyListState()
    // A selected session keeps its panel pinned to the newest round as activity comes in.
    if (selected != null) FollowLazyBottom(list, state.detail.rounds.size, 12.dp, key2 = selected.id)
    LazyColumn(
        state = list,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        state.notice?.let { msg -> item(key = "notice") { with(NoticeBannerItem(msg, onDismissNotice)) { Content() } } }
        if (state.connection is ConnectionState.KeyMismatch) {
            item(key = "keyMismatch") { with(HomeKeyMismatchItem(onConnect)) { Content() } }
        }
        if (state.offlineSnapshot) item(key = "offline", content = offlineSnapshotItem)
        state.error?.let { msg -> item(key = "error") { with(HomeErrorItem(msg, onRefresh, state, onConnect)) { Content() } } }
        if (selected != null) {
            item(key = "detail:${selected.id}") {
                with(
                    SessionDetailItem(
                        onQuoteMessage, onImagePreview, selected, state, onPick, onTogglePlan, onToggleRound,
                        onCanvas, onCancelRequest, onCancelKeepRunning, onCancelConfirm, onCancelRetryDetail,
                        onCancelledDismiss,
                    ),
                ) { Content() }
            }
            return@LazyColumn
        }
        if (state.loading) {
            item(key = "skeleton", content = skeletonItem)
            return@LazyColumn
        }
        val live = state.sessions.filter {
            it.progress != null && (it.status == SessionStatus.RUNNING || it.status == SessionStatus.PLANNING ||
                it.status == SessionStatus.AWAITING_CONFIRM)
        }
        if (live.isNotEmpty()) {
            item(key = "nowLabel", content = nowProgressLabelItem)
            live.forEach { s -> item(key = "spot:${s.id}") { with(SpotlightItem(s, onSelect)) { Content() } } }
        }
        val groups = SessionGrouping.group(state.sessions)
        groups.forEach { g ->
            item(key = "group:${g.key}") {
                var open by remember(g.key) { mutableStateOf<Boolean?>(null) }
                val expanded = open ?: SessionGrouping.isExpanded(g, state.groupChoices, state.selectedId)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    GroupHeader(g, expanded, { open = !expanded })
                    AnimatedVisibility(expanded, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            g.sessions.forEach { s ->
                                SessionRow(s, onClick = { onSelect(s.id) }, subtitle = SessionGrouping.subtitleOf(g, s))
                            }
                        }
                    }
                }
            }
        }
        if (live.isEmpty() && state.error == null) {
            item(key = "empty") {
                with(EmptyHomeItem(state.sessions.isNotEmpty(), state, onConnect, onRefresh)) { Content() }
            }
        }
    }
}

/** 本机对话用哪张模型卡：当前那张的名字，点开可换，或去管理。 */
@Composable
private fun ModelPicker(
    runLabel: String?,
    modelAll: List<Pair<String, String>>,
    activeId: String?,
    onSwitch: (String) -> Unit,
    onManage: () -> Unit,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    var open by remember { mutableStateOf(false) }
    Box(Modifier.padding(horizontal = 12.dp, vertical = 2.dp)) {
        Row(
            Modifier.clip(RoundedCornerShape(999.dp)).background(tokens.surface2)
                .clickable(role = Role.Button, onClickLabel = stringResource(R.string.model_switch)) { open = true }
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(runLabel ?: stringResource(R.string.model_choose), color = tokens.text2, style = type.caption, maxLines = 1)
            ChevronMark(open, tokens.text3, 10.dp)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            if (modelAll.isEmpty()) {
                DropdownMenuItem(text = { Text(stringResource(R.string.model_none_added)) }, onClick = { open = false; onManage() })
            }
            modelAll.forEach { (id, label) ->
                DropdownMenuItem(
                    text = { Text(if (id == activeId) "$label · ${stringResource(R.string.model_in_use)}" else label) },
                    onClick = { open = false; if (id != activeId) onSwitch(id) },
                )
            }
            DropdownMenuItem(text = { Text(stringResource(R.string.model_picker_title)) }, onClick = { open = false; onManage() })
        }
    }
}

/** 更新横幅：发现新版、下载中、下载好、要权限、失败；收起后留一个能再打开的小条。 */
@Composable
private fun UpdateBanner(
    ui: UpdateUiState,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onSnooze: () -> Unit,
    onInstall: () -> Unit,
    onReopen: () -> Unit,
) {
    val notice = ui.notice ?: return
    val pad = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
    if (!updateBannerVisible(ui.phase, ui.hidden)) {
        // Only a download keeps going out of sight; its progress can be brought back.
        if (ui.phase == UpdatePhase.Downloading) {
            InfoBanner(
                progressText(ui.done, ui.total), actionLabel = stringResource(R.string.update_expand_progress),
                modifier = pad, onAction = onReopen,
            )
        }
        return
    }
    when (ui.phase) {
        UpdatePhase.Idle -> InfoBanner(
            "${stringResource(R.string.update_found)} · ${notice.tag}", stringResource(R.string.update_now),
            color = brand2, onDismiss = onSnooze, modifier = pad, onAction = onDownload,
        )
        UpdatePhase.Downloading -> Column(pad, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            InfoBanner(
                "${stringResource(R.string.update_downloading)} ${progressText(ui.done, ui.total)}",
                stringResource(R.string.drawer_cancel), onDismiss = onSnooze, onAction = onCancel,
            )
        }
        UpdatePhase.Ready -> InfoBanner(
            stringResource(R.string.update_ready), stringResource(R.string.update_install), color = brand2,
            onDismiss = onSnooze, modifier = pad, onAction = onInstall,
        )
        UpdatePhase.NeedPermission -> InfoBanner(
            stringResource(R.string.update_need_permission), stringResource(R.string.update_go_enable), color = amber,
            onDismiss = onSnooze, modifier = pad, onAction = onInstall,
        )
        UpdatePhase.Failed -> InfoBanner(
            ui.error ?: stringResource(R.string.update_fail_network), stringResource(R.string.update_now), color = danger,
            onDismiss = onSnooze, modifier = pad, onAction = onDownload,
        )
    }
}
