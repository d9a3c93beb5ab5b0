/*
 * Drives the home screen across two conversation paths: remote sessions that run on a paired
 * desktop through RunnerGateway, and local sessions answered by an on-device LocalAssistant whose
 * bubbles are kept in a LocalSessionStore. All UI state sits in one HomeUiState flow, and every
 * method rewrites it with copy on the latest value. init feeds the gateway streams into that
 * state, restores the last selection from SnapshotStore and starts the first session fetch.
 * Selection is exclusive: select opens a remote session and watches its activity through
 * detailJob, while selectLocalSession opens a local one through localCache. Both drop a blank
 * local session when the user leaves it.
 */
package dev.beldevio.mobile.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.beldevio.mobile.agent.AbortReason
import dev.beldevio.mobile.agent.AccountLine
import dev.beldevio.mobile.agent.AgentEvent
import dev.beldevio.mobile.agent.AgentOutcome
import dev.beldevio.mobile.agent.artifactBubble
import dev.beldevio.mobile.agent.attachImagesOf
import dev.beldevio.mobile.agent.attachModelText
import dev.beldevio.mobile.agent.attachRefusal
import dev.beldevio.mobile.agent.attachScreenLine
import dev.beldevio.mobile.agent.Attachment
import dev.beldevio.mobile.agent.abortBubble
import dev.beldevio.mobile.agent.historyFrom
import dev.beldevio.mobile.agent.sayBubble
import dev.beldevio.mobile.agent.stepBubble
import dev.beldevio.mobile.agent.stopBubble
import dev.beldevio.mobile.agent.LocalArtifact
import dev.beldevio.mobile.agent.StopFlag
import dev.beldevio.mobile.agent.ToolAsk
import dev.beldevio.mobile.agent.ToolCall
import dev.beldevio.mobile.agent.cleanHeard
import dev.beldevio.mobile.agent.mergeDraft
import dev.beldevio.mobile.agent.voiceHeardNote
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.domain.model.ActivityFlow
import dev.beldevio.mobile.domain.model.ActivityRounds
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.DeviceDisplay
import dev.beldevio.mobile.domain.model.PairedIdentity
import dev.beldevio.mobile.domain.model.RouteKind
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SayRole
import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.domain.model.SessionSummary
import dev.beldevio.mobile.domain.repo.IdentityStore
import dev.beldevio.mobile.domain.repo.LocalAssistant
import dev.beldevio.mobile.domain.repo.LocalSessionHead
import dev.beldevio.mobile.domain.repo.LocalSessionStore
import dev.beldevio.mobile.domain.repo.RunnerGateway
import dev.beldevio.mobile.domain.repo.SnapshotStore
import dev.beldevio.mobile.domain.repo.StartResult
import dev.beldevio.mobile.feature.drawer.DrawerTab
import dev.beldevio.mobile.feature.drawer.isBlankLocalSession
import dev.beldevio.mobile.feature.drawer.isDefaultLocalSession
import dev.beldevio.mobile.feature.drawer.isLocalSession
import dev.beldevio.mobile.feature.drawer.localHeadline
import dev.beldevio.mobile.feature.drawer.localLatestToOpen
import dev.beldevio.mobile.feature.drawer.localTitleOf
import dev.beldevio.mobile.feature.drawer.localTitleToSave
import dev.beldevio.mobile.feature.drawer.newLocalSessionId
import dev.beldevio.mobile.feature.drawer.shouldRouteToDesktop
import dev.beldevio.mobile.feature.home.QuotePick
import dev.beldevio.mobile.feature.home.composeWithQuote
import dev.beldevio.mobile.feature.home.planQuotePick

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * identities, local and localAccount may be null. Every use goes through a safe call inside
 * runCatching, so a missing store or assistant makes that feature do nothing instead of failing.
 */
class HomeViewModel(
    internal val gateway: RunnerGateway,
    internal val snapshots: SnapshotStore,
    /** 已配对的身份（设备名的来源）。测试构造里可缺省。 */
    private val identities: IdentityStore? = null,
    /** 演示模式：会话列表上挂一句演示说明。 */
    private val demoMode: Boolean,
    /** 本机助手；没接上时为空。连电脑主路径不依赖它。 */
    private val local: LocalAssistant? = null,
    /** 本机助手的账本（重开不丢答案）；没接上时这一切都不开。 */
    private val localAccount: LocalSessionStore? = null,
) : ViewModel() {

    /**
     * This is the single source of truth for the screen. Writers replace the whole value with
     * copy, so each update must read _state.value right before it writes, or it would undo changes
     * made in between.
     */
    internal val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()
    /**
     * Written only by dismissComposerHint: the text of the hint last closed and the wall-clock
     * millis of that close.
     */
    internal var dismissedHint: String? = null
    internal var dismissedHintAt: Long = 0

    /**
     * Parent job of the per-session subscriptions that watchDetail starts. It is cancelled on
     * every selection change, so an old session's stream cannot patch the new detail.
     */
    private var detailJob: Job? = null
    /**
     * Once true, refresh stops putting the demo notice back for the life of this ViewModel.
     */
    private var noticeDismissed = false
    /**
     * Filled once by the identity load in init and read by syncDevices for fallback names. It
     * stays null until that load finishes, or for good if the load fails.
     */
    private var pairedIdentity: PairedIdentity? = null
    /** 重启前选着的远端会话 id，等会话列表到了再恢复。 */
    private var pendingRestore: String? = null

    /**
     * Stop flag of the local run in progress. stopLocal uses it to request a stop, and its absence
     * tells stopLocal that no run is active.
     */
    private var localStop: StopFlag? = null
    /**
     * Gate that a suspended tool confirmation waits on. askLocalConfirm creates it and
     * resolveLocalConfirm completes it.
     */
    private var localAskGate: CompletableDeferred<Boolean>? = null
    /**
     * Id of the local session a run belongs to. dropLocalIfBlank and newLocalSession skip this id,
     * so a session mid-run is never deleted or reused.
     */
    private var localRunId: String? = null
    /** 每个会话在内存里的消息（点进来顺手合账本）。 */
    private val localCache = mutableMapOf<String, List<SayBubble>>()
    /** 本机助手正在流式输出的累积文本。 */
    private var localStreamBuf = ""

    init {
        // Every connection change is written to state and also rebuilds the compact device list,
        // because the device status lines depend on the connection.
        viewModelScope.launch {
            gateway.connection.collect { conn ->
                _state.value = _state.value.copy(connection = conn)
                syncDevices(conn)
            }
        }
        viewModelScope.launch {
            // Any change in the confirmation list triggers a silent session refresh, so the
            // pending counts and totalPendingConfirmations follow it without showing the skeleton.
            gateway.confirmations().collect { refresh(silent = true) }
        }
        viewModelScope.launch {
            // 配对身份异步读入后重算设备清单。
            pairedIdentity = runCatching { identities?.load() }.getOrNull()
            syncDevices(_state.value.connection)
        }
        viewModelScope.launch {
            // Only a summary whose id is already listed is replaced in place. An unknown id is
            // ignored, because map never adds items, so new sessions appear only through refresh.
            gateway.sessionUpdates().collect { summary ->
                _state.value = _state.value.copy(
                    sessions = _state.value.sessions.map { if (it.id == summary.id) summary else it },
                )
            }
        }
        viewModelScope.launch {
            // 冷启动先按上次的连接提示摆出「重连中」，再按已存身份重连；提示缺失不拦重连。
            val hint = runCatching { snapshots.loadConnectionHint() }.getOrNull()
            // The saved hint only paints a first reconnect attempt on the saved route while the
            // live state is still Unpaired. If the gateway has already reported another state,
            // that state wins.
            if (hint is ConnectionState.Connected &&
                _state.value.connection is ConnectionState.Unpaired
            ) {
                _state.value = _state.value.copy(
                    connection = ConnectionState.Reconnecting(1, hint.route),
                )
            }
            // Reconnect runs whether or not a hint was found or loaded.
            gateway.reconnectFromIdentity()
        }
        viewModelScope.launch {
            // Each echo is appended to whatever detail is current when it arrives.
            gateway.chatEchoes.collect { echo ->
                patchDetail { it.copy(echoes = it.echoes + echo) }
            }
        }
        // 本机助手会话账本：先把库里所有会话的头换进去。
        viewModelScope.launch {
            // A missing store or a failed read yields an empty list.
            val heads = runCatching { localAccount?.heads() }.getOrNull().orEmpty()
            // 只留「真说过话」的——零条的会话重启就清掉。
            val (stale, keep) = heads.partition { isBlankLocalSession(it) }
            // Blank sessions are deleted from the store one by one, and each failure is ignored.
            // When nothing is kept, localSessions keeps its current value instead of becoming
            // empty.
            stale.forEach { runCatching { localAccount?.drop(it.id) } }
            if (keep.isNotEmpty()) {
                _state.value = _state.value.copy(localSessions = keep)
            }
            // Refreshes the assistant's blocker note at startup.
            syncBlocker()
            // 记住的上次选择能落在留下的这批里才沿用；否则开最新那条。
            val remembered = runCatching { snapshots.loadLastSession() }.getOrNull()
            // A remembered id counts only if it is among the kept sessions. For example, a
            // remembered blank session that was just dropped falls through to
            // localLatestToOpen(keep).
            val restored = remembered?.takeIf { id -> keep.any { it.id == id } }
                ?: localLatestToOpen(keep)
            // 上次选的是远端会话：等会话列表到了再恢复。
            if (remembered != null && !isLocalSession(remembered)) {
                pendingRestore = remembered
                tryRestore(allowFallback = false)
            } else {
                selectLocalSession(restored)
            }
        }
        // The restoring flag is raised synchronously. The timer below clears it after 8 s if
        // nothing else has: select, selectLocalSession or a Hit/Fallback restore clear it earlier.
        _state.value = _state.value.copy(restoring = true)
        viewModelScope.launch {
            // 恢复 8 秒还没了结就放弃等待。
            delay(8_000)
            if (_state.value.restoring) {
                _state.value = _state.value.copy(restoring = false)
            }
        }
        // The first fetch is non-silent, so an empty, snapshot-less start shows the loading
        // skeleton.
        refresh(silent = false)
    }

    /** 拉一次会话列表；silent 时不亮首载骨架。失败保留旧列表并给出提示。 */
    fun refresh(silent: Boolean = false) {
        // The flags are computed from the state before the fetch. For example, with silent=false,
        // no sessions and no offline snapshot, loading is true. Refreshing is true whenever
        // sessions existed and no load was in progress, even for silent calls. The old error is
        // cleared at once.
        val before = _state.value
        _state.value = before.copy(
            loading = !silent && before.sessions.isEmpty() && !before.offlineSnapshot,
            refreshing = !before.loading && before.sessions.isNotEmpty(),
            error = null,
        )
        viewModelScope.launch {
            runCatching { gateway.sessions() }
                .onSuccess { summaries: List<SessionSummary> ->
                    _state.value = _state.value.copy(
                        loading = false, refreshing = false, sessions = summaries,
                        pendingConfirmations = summaries.sumOf { it.pendingConfirmations },
                        error = null,
                        notice = if (demoMode && !noticeDismissed) {
                            "演示数据：连上你的电脑后显示真实会话"
                        } else {
                            // Outside demo mode, or after the notice was dismissed, the current
                            // notice is kept as is.
                            _state.value.notice
                        },
                    )
                    // The list is saved as a snapshot, and then a pending restore gets its chance
                    // with fallback allowed, now that the ids are known.
                    snapshots.saveSessions(summaries)
                    tryRestore(allowFallback = true)
                }
                .onFailure { e: Throwable ->
                    FrameLog.note("取会话列表失败：${e.javaClass.simpleName}: ${e.message}")
                    // On failure the sessions field is left untouched, so the previous list stays
                    // on screen under the error.
                    _state.value = _state.value.copy(
                        loading = false,
                        refreshing = false,
                        error = e.uiMessage("取会话列表失败"),
                    )
                }
        }
    }

    /** 收起顶部说明，之后刷新也不再挂上。 */
    fun dismissNotice() {
        noticeDismissed = true
        _state.value = _state.value.copy(notice = null)
    }

    /** 草稿编辑：同时清掉输入框提示和语音尾注。 */
    fun updateDraft(text: String) {
        // Typing clears both the composer hint and the voice note, so stale feedback goes away as
        // soon as the user edits.
        _state.value = _state.value.copy(composerDraft = text, composerHint = null, fileVoiceNote = null)
    }

    /** 「引用这一句」：把气泡那句原话记成待带的引用。不动草稿。 */
    fun quoteFromBubble(raw: String) {
        // planQuotePick compares the current quote with the new text and yields one of three
        // cases. Only Picked replaces quotedText, and none of them touches composerDraft.
        val plan = planQuotePick(_state.value.quotedText, raw)
        _state.value = when (plan) {
            is QuotePick.Picked -> _state.value.copy(
                quotedText = plan.text,
                composerHint = ComposerHint("已引用那一句。写在下面就是接着问，什么都不写就是把那一句再问一遍。"),
                fileVoiceNote = null,
            )
            is QuotePick.Already -> _state.value.copy(composerHint = ComposerHint("已经引用着这一句了。"))
            is QuotePick.NothingToQuote -> _state.value.copy(
                composerHint = ComposerHint("那一句还没有正文，没什么可引用的。"),
            )
        }
    }

    /** 卸下引用。 */
    fun clearQuote() {
        _state.value = _state.value.copy(quotedText = null)
    }

    /** 打开图片预览。 */
    fun openImagePreview(image: String) {
        _state.value = _state.value.copy(previewImage = image)
    }

    /** 收预览。 */
    fun closeImagePreview() {
        _state.value = _state.value.copy(previewImage = null)
    }

    /** 摆上/卸下待送附件，并清掉输入框提示（能不能发在 [attachRefusal] 把关）。 */
    fun setAttachment(att: Attachment?) {
        // Only stores the attachment. Whether it can be sent is decided at send time by
        // attachRefusal, which depends on the route.
        _state.value = _state.value.copy(attachment = att, composerHint = null)
    }

    /** 附件这一路的提示。 */
    fun attachNote(text: String) {
        _state.value = _state.value.copy(composerHint = ComposerHint(text))
    }

    /** 语音识别结果并进草稿；净化后为空时给一句说明，否则清掉旧尾注。 */
    fun voiceHeard(heard: String?) {
        // The note is set only when the cleaned text is empty. In that case, or otherwise, a
        // non-null note replaces the old one and a null clears it. The raw text still goes through
        // mergeDraft either way.
        val noteText = if (cleanHeard(heard).isEmpty()) voiceHeardNote(heard) else null
        _state.value = _state.value.copy(
            composerDraft = mergeDraft(_state.value.composerDraft, heard),
            fileVoiceNote = noteText,
        )
    }

    /** 语音这一路的提示；草稿不动。 */
    fun voiceNote(text: String) {
        _state.value = _state.value.copy(fileVoiceNote = text)
    }

    /** 草稿 + 引用 + 附件：按选中的会话发给电脑或本机助手。 */
    fun onComposerSend() {
        // The quote, draft and attachment are captured before any state change, so the refusal and
        // failure paths below can put them back exactly.
        val quoted = _state.value.quotedText
        val draft = _state.value.composerDraft
        val att = _state.value.attachment
        val prompt = composeWithQuote(quoted, draft)
        // composeWithQuote returns null when there is nothing to send. The draft is left in place
        // and only a hint appears.
        if (prompt == null) {
            // 不发空白任务——留着草稿。
            _state.value = _state.value.copy(composerHint = ComposerHint("先说一句要我做什么。"))
        } else {
            // The route follows from the selected id alone. The attachment check below comes
            // first, so it applies to both the desktop and the local path.
            val mustReachDesktop = shouldRouteToDesktop(_state.value.selectedId)

            val refuse = attachRefusal(att, mustReachDesktop)
            if (refuse != null) {
                _state.value = _state.value.copy(composerHint = ComposerHint(refuse, true))
                return
            }
            // The local path returns before the connection check, so chatting with the on-device
            // assistant works while the desktop is offline.
            if (!mustReachDesktop) { sendLocal(prompt, att); return }
            if (_state.value.connection !is ConnectionState.Connected) {
                _state.value = _state.value.copy(
                    composerHint = ComposerHint("现在没连上电脑，这条发不出去。先去「连接」把手机连上你的电脑。", true),
                )
                return
            }
            // Two texts are derived from the same prompt and attachment: effective is what the
            // desktop receives, and echoText is the line shown in the chat.
            val effective = attachModelText(prompt, att)
            val echoText = attachScreenLine(prompt, att)
            // The target is captured now because the state is rewritten right after and the user
            // may switch sessions before the reply comes.
            val selected = _state.value.selectedId
            // The composer is cleared before the request. It is restored only on refusal or
            // failure.
            _state.value = _state.value.copy(
                composerDraft = "",
                composerHint = ComposerHint("正在发到你的电脑…"),
                quotedText = null,
                attachment = null,
                sending = true,
            )
            viewModelScope.launch {
                runCatching { gateway.startTask(effective, selected) }
                    .onSuccess { outcome: StartResult ->
                        when (outcome) {
                            is StartResult.Accepted -> {
                                // With no selection this was a new task, so a hint is shown and
                                // select opens the taskId from the receipt. Inside a session the
                                // echo is added and awaitingRoundSummary stays set until
                                // settleRefetch sees the round settle.
                                _state.value = _state.value.copy(
                                    composerHint = if (selected == null)
                                        ComposerHint("已在电脑上开始，下面就是它的过程。")
                                    else null,
                                    sending = false,
                                )
                                // 新任务：以回执里的 taskId 打开过程视图。
                                if (selected == null) select(outcome.taskId)
                                else {
                                    // 已在某个会话里：先把这句记进回声，等这一轮的总结。
                                    patchDetail {
                                        it.copy(
                                            echoes = it.echoes + SayBubble(SayRole.USER, echoText),
                                            awaitingRoundSummary = true,
                                        )
                                    }
                                    // A silent refresh lets the session list pick up the new
                                    // round's status.
                                    refresh(silent = true)
                                }
                            }
                            is StartResult.Refused -> {
                                // 拒收：草稿、引用、附件原样放回。
                                _state.value = _state.value.copy(
                                    composerDraft = draft,
                                    composerHint = ComposerHint(outcome.userMessage, true),
                                    quotedText = quoted,
                                    attachment = att,
                                    sending = false,
                                )
                            }
                        }
                    }
                    // 没发出去就原样留着草稿、引用和附件，可以重试。
                    .onFailure { e: Throwable ->
                        _state.value = _state.value.copy(
                            composerDraft = draft,
                            composerHint = ComposerHint(
                                "没发出去：${e.uiMessage("连接可能已断")}。内容还留着，可以重试。",
                                true,
                            ),
                            quotedText = quoted,
                            attachment = att,
                            sending = false,
                        )
                    }
            }
        }
    }

    /** 取本机助手当前的阻塞说明写进状态；没接上时为空。 */
    private fun syncBlocker() {
        // When local is null the blocker becomes null, which clears any earlier note.
        viewModelScope.launch {
            val blocker = runCatching { local?.blocker() }.getOrNull()
            _state.value = _state.value.copy(localBlocker = blocker)
        }
    }

    /** 本机助手这条线：答案进账本，重开不丢。 */
    private fun sendLocal(text: String, att: Attachment?) {
        // 屏上显示的那一行与发给模型的文字分开算。
        val echoText = attachScreenLine(text, att)
        // The model text, image bytes and preview are derived separately from the screen line.
        // Only the preview is stored in the bubbles.
        val modelText = attachModelText(text, att)
        val imageBytes = attachImagesOf(att)
        val imagePreview = (att as? Attachment.Image)?.dataUrl
        // With no selection the run uses the same default id that selectLocalSession falls back
        // to.
        val runId = _state.value.selectedId ?: "__local_assistant__"

        // 没接上 → 只把这一句记在账上。
        val backend = local
        // Without a backend the user's line is still shown and appended to the store, but no reply
        // is produced.
        if (backend == null) {
            val note = SayBubble(SayRole.USER, echoText, System.currentTimeMillis(), imagePreview)
            _state.value = _state.value.copy(
                composerDraft = "",
                composerHint = ComposerHint("本机助手没接上（没拿到助手门面），这一句只记在了账上。"),
                quotedText = null,
                attachment = null,
            )
            pushLocal(runId, note)
            viewModelScope.launch { runCatching { localAccount?.append(runId, listOf(note)) } }
            return
        }
        // Only one local run at a time. The draft is kept and an error-styled hint asks the user
        // to stop first.
        if (_state.value.localRunning) {
            _state.value = _state.value.copy(
                composerHint = ComposerHint("上一条还在跑，先点「停止」再说。", true),
            )
            return
        }

        // 之前的对话压成问答历史交给模型。
        val history = historyFrom(_state.value.localMessages.map { AccountLine(it.role == SayRole.USER, it.text) })
        val stop = StopFlag()
        localStop = stop
        localRunId = runId
        val userBubble = SayBubble(SayRole.USER, echoText, System.currentTimeMillis(), imagePreview)
        // produced collects every bubble of this round, starting with the user's, so the whole
        // round is appended to the store in one call at the end.
        val produced = arrayListOf(userBubble)
        _state.value = _state.value.copy(
            composerDraft = "",
            composerHint = null,
            quotedText = null,
            attachment = null,
            localRunning = true,
            localAsk = null,
            localBlocker = null,
        )
        pushLocal(runId, userBubble)
        // The stream buffer is reset before the run. nameLocalSession gets the raw text, not the
        // echo line.
        localStreamBuf = ""
        nameLocalSession(runId, text)
        touchLocalHead(runId, userBubble.at)
        viewModelScope.launch {
            // Cancellation is rethrown so clearing the ViewModel still stops the run. Any other
            // throwable becomes an Aborted outcome with FATAL_ERRORS, so the cleanup below always
            // runs.
            val outcome = try {
                backend.ask(
                    text = modelText,
                    history = history,
                    stop = stop,
                    confirm = { call, ask -> askLocalConfirm(call, ask) },
                    onEvent = { ev -> onLocalEvent(runId, ev, produced) },
                    images = imageBytes,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                AgentOutcome.Aborted(
                    AbortReason.FATAL_ERRORS,
                    e.message ?: "本机助手没跑起来（${e.javaClass.simpleName}）。",
                    emptyList(),
                )
            }
            // Done adds a bubble only for non-blank text that differs from the last produced
            // bubble. For example, a Say event that already showed the same final text is not
            // repeated. Stopped and Aborted always add a bubble.
            val reply: SayBubble? = when (outcome) {
                is AgentOutcome.Done -> outcome.text.takeIf { it.isNotBlank() }?.let { finalText ->
                    // 终稿已作为最后一张气泡出现过就不再补。
                    if (produced.lastOrNull()?.text != finalText) {
                        SayBubble(SayRole.ASSISTANT, finalText, System.currentTimeMillis())
                    } else null
                }
                is AgentOutcome.Stopped ->
                    SayBubble(SayRole.ASSISTANT, stopBubble(outcome.partialText), System.currentTimeMillis())
                is AgentOutcome.Aborted ->
                    SayBubble(SayRole.ASSISTANT, abortBubble(outcome.message), System.currentTimeMillis())
            }
            reply?.let {
                produced.add(it)
                pushLocal(runId, it)
            }
            // 整轮落账。
            runCatching { localAccount?.append(runId, produced) }.onFailure { e ->
                // 落账失败不闷声。
                _state.value = _state.value.copy(
                    composerHint = ComposerHint(
                        "这一轮的账没存上（${e.message}），" +
                            "重启后这段历史会丢。",
                    ),
                )
            }
            // All per-run fields are reset together after the store write, so localRunId still
            // protects the session from blank cleanup while the round is being written.
            produced.lastOrNull()?.let { touchLocalHead(runId, it.at) }
            localStop = null
            localRunId = null
            localAskGate = null
            _state.value = _state.value.copy(localStreamingText = null, localRunning = false, localAsk = null)
            // The blocker is read again after each run, because a run can change what blocks the
            // assistant.
            syncBlocker()
        }
    }

    /** 本机助手事件：流式文本累积显示；其余事件落成一条助手气泡。 */
    private fun onLocalEvent(runId: String, ev: AgentEvent, produced: ArrayList<SayBubble>) {
        // Stream chunks only grow localStreamBuf. The buffer keeps growing while the user looks at
        // another session, and it is shown only when the run's session is selected, so
        // selectLocalSession can restore the partial text on return.
        if (ev is AgentEvent.Streaming) {
            localStreamBuf += ev.text
            if (_state.value.selectedId == runId) {
                _state.value = _state.value.copy(localStreamingText = localStreamBuf)
            }
            return
        }
        // Every other event is turned into one line. For example, a Retrying event with attempt 2
        // and limit 3 reads as attempt 2/3 plus its message. The Streaming branch is never reached
        // here because of the early return.
        val text = when (ev) {
            is AgentEvent.Step -> stepBubble(ev.step)
            is AgentEvent.Say -> sayBubble(ev.text)
            is AgentEvent.Artifact -> artifactBubble(LocalArtifact(ev.name, ev.bytes))
            is AgentEvent.Retrying ->
                "· 没叫通（第 ${ev.attempt}/${ev.limit} 次）：${ev.message}"
            is AgentEvent.Streaming -> ""
        }
        // A blank line adds no bubble and keeps the stream buffer.
        if (text.isBlank()) return
        // 落成气泡后清掉流式累积。
        val bubble = SayBubble(SayRole.ASSISTANT, text, System.currentTimeMillis())
        produced.add(bubble)
        // The buffer is cleared once a bubble lands, so the next stream starts fresh instead of
        // repeating text already shown.
        localStreamBuf = ""
        pushLocal(runId, bubble)
    }

    /**
     * 本机会话落气泡的唯一写入口：写 localCache[id] 恒生效，
     * 只在该会话即当前选中时才动 localMessages。
     */
    private fun pushLocal(id: String, msg: SayBubble) {
        // With no cache entry, a selected session seeds the cache from the bubbles on screen, so
        // those are not lost. For example, 3 bubbles on screen and an empty cache give a cache of
        // 4 after the push.
        val base = localCache[id] ?: if (_state.value.selectedId == id) _state.value.localMessages
        else emptyList()
        val next = base + msg
        localCache[id] = next
        // A background session only grows its cache. Its bubbles reach the screen when
        // selectLocalSession reads the cache.
        if (_state.value.selectedId != id) return  // 后台会话：只更新缓存，主区不碰
        // Streaming text is cleared because the pushed bubble replaces the partial stream.
        _state.value = _state.value.copy(
            localMessages = _state.value.localMessages + msg,
            localStreamingText = null,
        )
    }

    /** 首句话自动起标题（仅限还叫「新对话」的会话）。 */
    private fun nameLocalSession(id: String, text: String) {
        // Only a session with a head in localSessions whose title is still the default one is
        // renamed. Later messages never rename it again.
        val head = _state.value.localSessions.firstOrNull { it.id == id } ?: return
        if (localTitleOf(head) != "新对话") return
        val title = localHeadline(text)
        _state.value = _state.value.copy(
            localSessions = _state.value.localSessions.map {
                if (it.id == id) it.copy(title = title) else it
            },
        )
        // The store rename is asynchronous and its failure is ignored; the in-memory title is
        // already set.
        viewModelScope.launch { runCatching { localAccount?.rename(id, title) } }
    }

    /** 更新会话头的最近活动时间。 */
    private fun touchLocalHead(id: String, at: Long) {
        if (_state.value.localSessions.none { it.id == id }) return
        _state.value = _state.value.copy(
            localSessions = _state.value.localSessions.map {
                // maxOf keeps updatedAt from moving backwards if an older timestamp arrives. This
                // updates memory only, not the store.
                if (it.id == id) it.copy(updatedAt = maxOf(it.updatedAt, at)) else it
            },
        )
    }

    /** 离开一条零条的本机新对话时就地删掉；正在跑的那条和说过话的不动。 */
    private fun dropLocalIfBlank(id: String?) {
        // Remote ids, null and the session of a run in progress are never dropped.
        if (id == null || !isLocalSession(id) || id == localRunId) return
        val head = _state.value.localSessions.firstOrNull { it.id == id } ?: return
        // Both checks must pass: the head counts as blank, and no bubbles exist in the cache or,
        // for the selected session, on screen.
        if (!isBlankLocalSession(head)) return
        if ((localCache[id] ?: if (_state.value.selectedId == id) _state.value.localMessages else emptyList())
                .isNotEmpty()
        ) return
        localCache.remove(id)
        _state.value = _state.value.copy(
            localSessions = _state.value.localSessions.filterNot { it.id == id },
        )
        viewModelScope.launch { runCatching { localAccount?.drop(id) } }
    }

    /** 本机助手的工具确认：挂起到用户在底部条上作答。 */
    internal suspend fun askLocalConfirm(call: ToolCall, ask: ToolAsk): Boolean {
        // The run stays suspended until resolveLocalConfirm completes the gate. true allows the
        // tool call and false refuses it. Showing localAsk is what lets the user answer.
        val gate = CompletableDeferred<Boolean>()
        localAskGate = gate
        _state.value = _state.value.copy(
            localAsk = LocalAsk(call.name, ask.title, ask.detail),
        )
        return gate.await()
    }

    /** 底部条的应答：放行或拒绝。 */
    fun resolveLocalConfirm(accept: Boolean) {
        val gate = localAskGate
        // The gate is cleared before it is completed, so a second tap finds null and does nothing.
        localAskGate = null
        _state.value = _state.value.copy(localAsk = null)
        gate?.complete(accept)
    }

    /** 点「停止」：发停止旗并拒掉挂着的确认。 */
    fun stopLocal() {
        // Without a stop flag no run is active, so only the running and ask flags are reset.
        val stop = localStop ?: run {
            _state.value = _state.value.copy(localRunning = false, localAsk = null)
            return
        }
        stop.request()
        // Refusing the pending confirmation resumes a run that waits in askLocalConfirm, so it can
        // see the stop. localRunning stays true until sendLocal's coroutine finishes its cleanup.
        resolveLocalConfirm(false)
        _state.value = _state.value.copy(
            composerHint = ComposerHint("正在停下手上的这一步…"),
        )
    }

    /** 记住选中的会话（下次启动恢复用）。 */
    private fun rememberSelected(id: String?) {
        // A failed save is ignored; only the next cold start is affected.
        viewModelScope.launch { runCatching { snapshots.saveLastSession(id) } }
    }

    /** 按 [planSessionRestore] 恢复重启前选中的远端会话；命中或回退后 pending 即清掉。 */
    internal fun tryRestore(allowFallback: Boolean) {
        // Idle and Wait change nothing. Hit and Fallback both clear pendingRestore and restoring,
        // so a restore happens at most once.
        val plan = planSessionRestore(pendingRestore, _state.value.sessions.map { it.id }, allowFallback)
        when (plan) {
            is RestorePlan.Idle, is RestorePlan.Wait -> Unit
            is RestorePlan.Hit -> { pendingRestore = null; _state.value = _state.value.copy(restoring = false); select(plan.id) }
            is RestorePlan.Fallback -> {
                pendingRestore = null
                _state.value = _state.value.copy(restoring = false)
                // 找不到 → 回最新的本机会话。
                selectLocalSession(localLatestToOpen(_state.value.localSessions))
            }
        }
    }

    /** 选中一条远端会话（null 回到未选中）并开始看它的过程。 */
    fun select(id: String?) {
        // Picking the current session again does nothing, so its subscriptions are not restarted.
        if (_state.value.selectedId == id) return
        // A blank local session is dropped before the selection moves off it.
        dropLocalIfBlank(_state.value.selectedId)
        detailJob?.cancel()
        detailJob = null
        if (id == null) {
            _state.value = _state.value.copy(
                restoring = false,
                quotedText = null,
                attachment = null,
                selectedId = null,
                detail = SessionDetail(),
            )
            rememberSelected(null)
            return
        }
        val summary = _state.value.sessions.find { it.id == id }
        // Only running, planning or awaiting-confirm sessions start in the loading state and get
        // the timeout in watchDetail.
        val keepLive = summary?.status == SessionStatus.RUNNING ||
            summary?.status == SessionStatus.PLANNING ||
            summary?.status == SessionStatus.AWAITING_CONFIRM
        // 点进一个会话：它所属的那组自动展开。
        val targetGroupKey = summary?.let { SessionGrouping.keyOf(it) }
        _state.value = _state.value.copy(
            restoring = false,
            quotedText = null,
            attachment = null,
            selectedId = id,
            groupChoices = if (targetGroupKey != null)
                _state.value.groupChoices + (targetGroupKey to true)
            else _state.value.groupChoices,
            detail = SessionDetail(
                sessionId = id,
                taskId = summary?.progress?.taskId ?: id,
                loading = keepLive,
            ),
        )
        rememberSelected(id)
        watchDetail(id)
    }

    /** 订阅当前详情的活动流，直到用户切走；切换时取消旧订阅（不串轮）。 */
    private fun watchDetail(id: String) {
        val detailTaskId = _state.value.detail.taskId
        // requestActivity reports whether the request went out. Only then does the detail show
        // loading.
        if (gateway.requestActivity(detailTaskId)) {
            patchDetail { it.copy(loading = true, error = null) }
        }
        detailJob?.cancel()
        // The collectors share one parent job, so cancelling detailJob stops them all. Each one
        // ignores events once the selection has moved on.
        detailJob = viewModelScope.launch {
            launch { DiffWatcher(this@HomeViewModel, detailTaskId, id).watch() }
            launch { watchArtifacts(id) }
            launch {
                gateway.activity(detailTaskId).collect { f ->
                    if (_state.value.selectedId != id) return@collect
                    patchDetail { it.copy(flow = f, loading = false, error = null) }
                    // Every activity frame also lets a pending wait for the round summary settle.
                    settleRefetch(f)
                }
            }
            launch {
                gateway.confirmations().collect { list ->
                    if (_state.value.selectedId != id) return@collect
                    patchDetail { it.copy(confirmations = list.filter { c -> c.taskId == detailTaskId }) }
                }
            }
            launch {
                // An update to this session asks for its activity again, with the same true
                // argument that retryDetail uses.
                gateway.sessionUpdates().collect { summary ->
                    if (summary.id == id) gateway.requestActivity(_state.value.detail.taskId, true)
                }
            }
        }
        // After 6 s without any flow, and only if this session is still selected and loading, the
        // loading turns into an error.
        if (_state.value.detail.loading) {
            viewModelScope.launch {
                delay(6_000)
                val d = _state.value.detail
                if (_state.value.selectedId == id && d.loading && d.flow == null) {
                    patchDetail {
                        it.copy(
                            loading = false,
                            error = "没取到这个任务的过程。可能电脑已经断开。",
                        )
                    }
                }
            }
        }
    }

    /**
     * 等这一轮的总结：最新一轮助手已开口就收起等待；
     * 没有还在跑的阶段却仍没总结，就收起等待并强制重取一次活动。
     */
    internal fun settleRefetch(f: ActivityFlow) {
        // This only acts while a sent line waits for its round summary. Once the assistant of the
        // newest round has spoken, the wait ends.
        if (!_state.value.detail.awaitingRoundSummary) return
        val latest = ActivityRounds.display(f).lastOrNull() ?: return
        if (latest.assistant != null) {
            patchDetail { it.copy(awaitingRoundSummary = false) }
            return
        }
        // While any stage of the newest round is still live the wait continues. With none live and
        // no assistant reply, the wait ends and the activity is requested once more.
        if (latest.stages.any { it.live }) return
        patchDetail { it.copy(awaitingRoundSummary = false) }
        gateway.requestActivity(f.taskId, true)
    }

    fun retryDetail() {
        // Without a selection there is nothing to retry.
        val id = _state.value.selectedId ?: return
        patchDetail { it.copy(loading = true, error = null) }
        val sent = gateway.requestActivity(_state.value.detail.taskId, true)
        // A request that went out resubscribes. If it did not go out, a silent list refresh is the
        // fallback.
        if (sent) {
            watchDetail(id)
        } else {
            // 请求没发出去：退回静默刷新会话列表。
            refresh(silent = true)
        }
    }

    fun toggleStage(id: String) {
        // Adds the stage id to openStages or removes it, so each tap flips that stage.
        patchDetail { d -> d.copy(openStages = if (id in d.openStages) d.openStages - id else d.openStages + id) }
    }

    /** 手动展开/收起某轮（覆盖自动结论）。 */
    fun toggleRound(key: String, open: Boolean) {
        // Stores the inverse of the open argument under the round key. A later toggle for the same
        // key overwrites the earlier choice.
        patchDetail { d ->
            d.copy(roundChoices = d.roundChoices + (key to !open))
        }
    }

    fun pickDrawerTab(tab: DrawerTab) {
        // Picking the tab already shown does nothing. REMOTE clears the selection, and LOCAL opens
        // the newest local session.
        if (tab == _state.value.drawerTab) return
        _state.value = _state.value.copy(drawerTab = tab)
        if (tab == DrawerTab.REMOTE) {
            select(null)
        } else {
            selectLocalSession(localLatestToOpen(_state.value.localSessions))
        }
    }

    /** 选一条本机助手的会话接着聊（首次点进时从账本懒加载，并合上内存里已出场的气泡）。 */
    fun selectLocalSession(id: String = "__local_assistant__") {
        // A blank session is dropped only when switching to a different id.
        if (id != _state.value.selectedId) dropLocalIfBlank(_state.value.selectedId)
        detailJob?.cancel(); detailJob = null
        val cached = localCache[id]
        // A cached session is shown at once. Otherwise the list starts empty until the load below
        // finishes. Partial stream text comes back only for the session of the run in progress.
        _state.value = _state.value.copy(
            restoring = false,
            quotedText = null,
            attachment = null,
            selectedId = id,
            drawerTab = DrawerTab.LOCAL,
            localMessages = cached ?: emptyList(),
            localStreamingText = if (localRunId == id) localStreamBuf.ifEmpty { null } else null,
            detail = SessionDetail(),
        )
        rememberSelected(id)
        if (cached != null) return
        viewModelScope.launch {
            val persisted = runCatching { localAccount?.load(id) }.getOrNull().orEmpty()
            // 合账时并入点击前内存里已出场的气泡（不漏不重）。
            val merged = persisted + localCache[id].orEmpty().filter { it !in persisted }
            localCache[id] = merged
            // The load result is shown only if the user has not moved on meanwhile. The cache is
            // filled either way.
            if (_state.value.selectedId == id) {
                _state.value = _state.value.copy(
                    localMessages = merged,
                )
            }
        }
    }

    /** 新对话：先复用一条零条的本机会话，没有再新建一个。 */
    fun newLocalSession() {
        // Only a blank session whose cache entry is an empty list is reused. A blank session that
        // was never loaded has no entry and is skipped.
        val blank = _state.value.localSessions.firstOrNull { head ->
            isBlankLocalSession(head) && head.id != localRunId && (localCache[head.id]?.isEmpty() == true)
        }
        if (blank != null) {
            selectLocalSession(blank.id)
            return
        }
        val now = System.currentTimeMillis()
        val id = newLocalSessionId(now)
        // The cache is seeded empty, so selectLocalSession returns early instead of loading from
        // the store.
        localCache[id] = emptyList()
        _state.value = _state.value.copy(
            localSessions = _state.value.localSessions +
                LocalSessionHead(id, "新对话", now, now),
        )
        selectLocalSession(id)
        viewModelScope.launch {
            // The store write is asynchronous and its failure is ignored; the head already exists
            // in memory.
            runCatching { localAccount?.create(id, "新对话", now) }
        }
    }

    /** 「开始新任务」：切到远端标签并回到未选中状态。 */
    fun startNewTask() {
        // The tab is switched before select(null). select returns early when nothing was selected,
        // and the tab still changes.
        _state.value = _state.value.copy(drawerTab = DrawerTab.REMOTE)
        select(null)
    }

    /** 本机助手会话改名。 */
    fun renameLocalSession(id: String, title: String) {
        if (isDefaultLocalSession(id)) return  // 默认会话不改名
        // The default session is never renamed, and a title that localTitleToSave rejects (null)
        // is dropped.
        val name = localTitleToSave(title) ?: return
        _state.value = _state.value.copy(
            localSessions = _state.value.localSessions.map {
                if (it.id == id) it.copy(title = name) else it
            },
        )
        viewModelScope.launch { runCatching { localAccount?.rename(id, name) } }
    }

    /** 删一条本机会话（整段历史丢）。删的是当前选中 → 回退到剩下最新的那条。 */
    fun deleteLocalSession(id: String) {
        if (isDefaultLocalSession(id)) return  // 默认会话不删
        // The cache entry is removed first. When the deleted session was selected, the fallback is
        // chosen from the remaining heads.
        val remaining = _state.value.localSessions.filter { it.id != id }
        val wasSelected = _state.value.selectedId == id
        localCache.remove(id)
        _state.value = _state.value.copy(localSessions = remaining)
        if (wasSelected) selectLocalSession(localLatestToOpen(remaining))
        viewModelScope.launch { runCatching { localAccount?.drop(id) } }
    }

    /** 手动展开/收起一组。 */
    fun toggleGroup(key: String) {
        // The shown expansion is computed first and its opposite is stored, so the first tap
        // always flips what is on screen.
        val group = SessionGrouping.group(_state.value.sessions).firstOrNull { it.key == key } ?: return
        val expanded = SessionGrouping.isExpanded(group, _state.value.groupChoices, _state.value.selectedId)
        _state.value = _state.value.copy(groupChoices = _state.value.groupChoices + (key to !expanded))
    }

    /** 按连接态生成设备清单。 */
    internal fun syncDevices(conn: ConnectionState) {
        val id = pairedIdentity
        val devices = when (conn) {
            is ConnectionState.Connected -> {
                // 握手没报名 → 用配对时记下的电脑名，再没有就叫「你的电脑」。
                val name = conn.backendName.takeIf { it.isNotBlank() && it != "后端" }
                    ?: id?.desktopName ?: "你的电脑"
                listOfNotNull(deviceOf(name, DeviceTone.ONLINE, routeSentence(conn.route)))
            }
            is ConnectionState.KeyMismatch ->
                listOfNotNull(deviceOf(id?.desktopName ?: conn.backendName, DeviceTone.WARN, "已连上，但两边配对密钥对不上"))
            ConnectionState.Pairing ->
                if (id != null) listOfNotNull(deviceOf(id.desktopName, DeviceTone.WARN, "正在配对，等电脑上点允许这台手机"))
                else emptyList()
            is ConnectionState.Reconnecting ->
                if (id != null) listOfNotNull(deviceOf(id.desktopName, DeviceTone.WARN, "重连中（第 ${conn.attempt} 次）"))
                else emptyList()
            is ConnectionState.Offline ->
                if (id != null) listOfNotNull(deviceOf(id.desktopName, DeviceTone.OFFLINE, "离线·${conn.reason}"))
                else emptyList()
            // When unpaired, no device is listed.
            ConnectionState.Unpaired -> emptyList()
        }
        _state.value = _state.value.copy(pairedDevices = devices)
    }

    /** 设备名拆成主名与副名；主名为空就用原名，再空就叫「那台电脑」。 */
    private fun deviceOf(raw: String, tone: DeviceTone, status: String): PairedDevice {
        val named = DeviceDisplay.of(raw)
        // Fallback chain: the parsed primary name, then the raw name, then a fixed default when
        // both are blank.
        val name = named.primary.ifBlank { raw }.ifBlank { "那台电脑" }
        return PairedDevice(name, named.secondary, tone, status)
    }

    /** 连接路线 → 一句状态说明。 */
    private fun routeSentence(route: RouteKind): String =
        when (route) {
            // One status sentence for each route kind.
            RouteKind.LAN -> "在线 · 局域网直连"
            RouteKind.CLOUD_RELAY -> "在线 · 云中继"
            RouteKind.SELF_HOSTED_RELAY -> "在线 · 自建中继"
        }

    fun requestCancel() {
        // Only raises the confirmation dialog; nothing is cancelled until confirmCancelTask runs.
        patchDetail { it.copy(confirmCancel = true) }
    }

    fun keepRunning() {
        patchDetail { it.copy(confirmCancel = false) }
    }

    fun confirmCancelTask() {
        // The taskId is captured before the launch, so switching sessions does not change which
        // task gets cancelled.
        val id = _state.value.detail.taskId
        patchDetail { it.copy(confirmCancel = false) }
        viewModelScope.launch {
            runCatching { gateway.cancelTask(id) }.onSuccess {
                patchDetail { it.copy(cancelled = true) }
            }.onFailure { e ->
                _state.value = _state.value.copy(composerHint = ComposerHint("取消没成功：${e.uiMessage("连接可能已断")}"))
            }
        }
    }

    /** 关掉「已取消」提示。 */
    fun dismissCancelled() {
        patchDetail { it.copy(cancelled = false) }
    }

    /** 收起输入框提示，并记下收起的是哪一句、何时收的。 */
    fun dismissComposerHint() {
        // The text and time of the closed hint are recorded before the hint is cleared.
        val hint = _state.value.composerHint
        if (hint != null) {
            dismissedHint = hint.text
            dismissedHintAt = System.currentTimeMillis()
        }
        _state.value = _state.value.copy(composerHint = null)
    }

    fun clearDraft() {
        // Clears only the draft and hint; the quote and attachment stay.
        _state.value = _state.value.copy(composerDraft = "", composerHint = null)
    }

    fun copyDone() {
        _state.value = _state.value.copy(composerHint = ComposerHint("已复制到剪切板，到电脑上的 BeldeVio 里粘贴就能发出。"))
    }

    /** 改写当前详情。 */
    internal fun patchDetail(f: (SessionDetail) -> SessionDetail) {
        // Every change to the detail goes through here, reading and writing the current state in
        // one step.
        _state.value = _state.value.copy(detail = f(_state.value.detail))
    }
}
