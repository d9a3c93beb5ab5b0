/*
 * Decides, each time app state is observed, which notifications to post, which to cancel and what
 * the ongoing status line says, with no side effects. The caller passes the previous frame's
 * approval ids and finished ledger back in, so plan must run in sequence with its own outputs to
 * tell new items from ones already seen. Approval cards are compared with the previous pending
 * ids, and finished sessions with the previous ledger. Each kind yields at most three notes per
 * frame. ongoingText is public on its own, and shouldAskNotificationPermission is a separate gate
 * for the runtime permission prompt.
 */
package dev.beldevio.mobile.domain.state

import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.DeviceDisplay
import dev.beldevio.mobile.domain.model.RiskLevel
import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.domain.model.SessionSummary

/**
 * The background-notification decision function: a pure function of foreground state, connection,
 * pending approvals and sessions.
 *
 * Approval and finished-task are two independent channels: the cancellation rules of one
 * kind (an approval is cancelled when resolved; the ledger holds finished-task ids) never
 * operate on the other kind. `ongoing` only syncs state, never notifies.
 */
object BackgroundNotify {
    /** Each frame notifies at most 3 approvals; the overflow shows as the total count in the title. */
    const val MAX_APPROVAL_PER_FRAME = 3

    /** The notification channels. */
    enum class Channel {
        /** "needs your approval". */
        APPROVAL,

        /** "this round is done". */
        FINISHED,
    }

    /** A notification to post. */
    data class Note(
        val key: String,
        val channel: Channel,
        val title: String,
        val text: String,
    )

    /**
     * This computation's decision result.
     *
     * @param post notifications to post this frame (approvals truncated to at most 3,
     *   overflow carried by the title as `共 N 项`)
     * @param cancel approval ids to cancel this frame (resolved)
     * @param ongoing the text of the ongoing notification ("已连上 … · N 项等你批准")
     * @param finishedLedger the ids of all sessions currently finished (done or failed)
     */
    data class Plan(
        val post: List<Note>,
        val cancel: List<String>,
        val ongoing: String?,
        val finishedLedger: Set<String>,
    )

    /**
     * The decision.
     *
     * @param foreground when true, nothing is posted; only cancellations and state are synced
     * @param previousFinished the finished-task ledger from the previous frame; `null` marks the first
     *   observation: only a baseline is established, no finished-round notes are posted
     */
    fun plan(
        foreground: Boolean,
        connection: ConnectionState,
        previousApproval: Set<String>,
        pending: List<Confirmation>,
        previousFinished: Set<String>?,
        sessions: List<SessionSummary>,
    ): Plan {
        // Approval cancellation: an id that was pending previously but is no longer pending this frame
        // ⇒ the card was resolved by the user's accept/reject, done with, stop drawing.
        val pendingIds = pending.map { it.id }.toSet()
        /**
         * This runs before the foreground check, so cancellations happen in the foreground too.
         * For example, previous {a, b} and pending {b, c} cancel [a].
         */
        val cancel = previousApproval.filterNot { it in pendingIds }.toList()

        // Foreground changes nothing except the cancellation above: the user is looking at the interaction itself, no need to post it again on top.
        val candidates =
            when {
                // Outside the foreground, only cards missing from the previous frame qualify, so
                // each approval is posted once rather than every frame.
                foreground -> emptyList()
                else -> pending.filter { it.id !in previousApproval }
            }.sortedBy { if (it.risk == RiskLevel.DESTRUCTIVE) 0 else 1 }

        /**
         * sortedBy is stable: destructive cards come first and otherwise keep their pending order,
         * so the cut to three drops non-destructive cards first.
         */
        val shown = candidates.take(MAX_APPROVAL_PER_FRAME)
        /**
         * With 5 new cards, 3 are shown, overflow is 2, and every shown title carries 5. The total
         * counts new cards, not all pending ones.
         */
        val overflow = candidates.size - shown.size
        val approvalNotes =
            shown.map { card ->
                val title = if (overflow > 0) "等你批准 · 共 ${candidates.size} 项" else "等你批准"
                // Keys each note by the confirmation id, the same id that appears in cancel once
                // the card resolves.
                Note(card.id, Channel.APPROVAL, title, approvalText(card))
            }

        // Finished rounds: only ids missing from the previous ledger are new.
        val finishedNow = sessions.filter { it.status == SessionStatus.DONE || it.status == SessionStatus.FAILED }
        /**
         * ids becomes the returned ledger even in the foreground or on the first frame. Sessions
         * that finish while the app is visible are absorbed and never notified later.
         */
        val ids = finishedNow.map { it.id }.toSet()
        val finishedNew =
            when {
                // A null ledger only sets the baseline, so sessions already finished at the first
                // observation produce no notes.
                foreground || previousFinished == null -> emptyList()
                else -> ids.filterNot(previousFinished::contains)
            }
        /**
         * topSessions keeps the three most recently active sessions. The rest are dropped but
         * still enter the ledger, so they never notify.
         */
        val finishedNotes =
            topSessions(sessions, finishedNew).map { s ->
                val title = if (s.status == SessionStatus.FAILED) "这一轮没跑成" else "这一轮跑完了"
                // The session title is the body; done and failed differ only in the heading.
                Note(s.id, Channel.FINISHED, title, s.title)
            }

        /**
         * Counts all pending cards, not only new ones, and is produced in the foreground as well.
         */
        val ongoing =
            ongoingText(
                connection = connection,
                pendingCount = pending.size,
            )
        /**
         * In post, approval notes come before finished notes.
         */
        return Plan(approvalNotes + finishedNotes, cancel, ongoing, ids)
    }

    /** The approval text: `action · target`, then the rollback hint for destructive cards or the risk note. */
    private fun approvalText(c: Confirmation): String {
        // A null action or blank target is left out, so no stray separator appears.
        val subject = listOfNotNull(c.action, c.target?.takeIf { it.isNotBlank() }).joinToString(" · ")
        // Destructive cards show the rollback label in place of riskNote.
        val weight = if (c.risk == RiskLevel.DESTRUCTIVE) {
            if (c.rollbackable) "可撤回" else "不可撤回"
        } else {
            c.riskNote
        }
        // Blank parts are filtered before joining. For example, a blank riskNote leaves just the
        // subject.
        return listOf(subject, weight).filter { it.isNotBlank() }.joinToString(" — ")
    }

    /** The sessions with the given ids, most recently active first, at most 3. */
    private fun topSessions(sessions: List<SessionSummary>, ids: List<String>): List<SessionSummary> =
        sessions.filter { it.id in ids }.sortedByDescending { it.lastActivityAt }.take(MAX_APPROVAL_PER_FRAME)

    /** The text of the ongoing notification, describing the connection and pending approvals. */
    fun ongoingText(connection: ConnectionState, pendingCount: Int): String {
        // The when is used as an expression with no else, so a new ConnectionState subtype will
        // not compile until its text is added here.
        val link = when (connection) {
            is ConnectionState.Connected -> "已连上 ${DeviceDisplay.of(connection.backendName).primary}"
            is ConnectionState.Reconnecting -> "重连中（第 ${connection.attempt} 次）"
            is ConnectionState.KeyMismatch -> "已连上，但两边配对密钥对不上"
            is ConnectionState.Pairing -> "正在配对，等电脑上点允许"
            is ConnectionState.Offline -> "已离线 · ${connection.reason}"
            ConnectionState.Unpaired -> "还没和电脑配对"
        }
        // With zero pending cards, a hint replaces the count.
        return if (pendingCount > 0) "$link · $pendingCount 项等你批准" else "$link · 等你批准时会通知"
    }

    /**
     * Whether to ask for Android 13+'s POST_NOTIFICATIONS permission: only outside demo mode,
     * after pairing **and** with keep-alive on, and only if not yet granted.
     * Pre-33 Android has no runtime notification permission, nothing to ask.
     */
    fun shouldAskNotificationPermission(
        demoMode: Boolean,
        pairedOnce: Boolean,
        keepAlive: Boolean,
        granted: Boolean,
        sdkInt: Int,
    ): Boolean = !granted && !demoMode && pairedOnce && keepAlive && sdkInt >= 33
}
