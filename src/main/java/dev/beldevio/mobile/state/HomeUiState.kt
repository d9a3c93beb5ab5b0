package dev.beldevio.mobile.state

import dev.beldevio.mobile.agent.Attachment
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SessionSummary
import dev.beldevio.mobile.domain.repo.LocalSessionHead
import dev.beldevio.mobile.feature.drawer.DrawerTab

/** Home screen state. */
data class HomeUiState(
    val connection: ConnectionState = ConnectionState.Unpaired,
    /** Remote session summaries. */
    val sessions: List<SessionSummary> = emptyList(),
    /** Number of pending confirmations. */
    val pendingConfirmations: Int = 0,
    /** True while showing cached sessions. */
    val offlineSnapshot: Boolean = false,
    val loading: Boolean = false,
    val restoring: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    /** Transient info banner. */
    val notice: String? = null,
    val composerDraft: String = "",
    /** Hint shown above the composer. */
    val composerHint: ComposerHint? = null,
    /** Text quoted into the composer. */
    val quotedText: String? = null,
    /** The pending attachment draft. */
    val attachment: Attachment? = null,
    /** Image shown in the full-screen preview. */
    val previewImage: String? = null,
    /** Recorded voice note. */
    val fileVoiceNote: String? = null,
    val sending: Boolean = false,
    val selectedId: String? = null,
    val groupChoices: Map<String, Boolean> = emptyMap(),
    val drawerTab: DrawerTab = DrawerTab.REMOTE,
    /** Local chat transcript. */
    val localMessages: List<SayBubble> = emptyList(),
    /** Local chat session list. */
    val localSessions: List<LocalSessionHead> = emptyList(),
    /** Streaming text of the in-flight local reply (null = idle). */
    val localStreamingText: String? = null,
    val localRunning: Boolean = false,
    /** A pending confirmation for a local turn. */
    val localAsk: LocalAsk? = null,
    val localBlocker: String? = null,
    /** Device manager rows. */
    val pairedDevices: List<PairedDevice> = emptyList(),
    /** Session detail. */
    val detail: SessionDetail = SessionDetail(),
)
