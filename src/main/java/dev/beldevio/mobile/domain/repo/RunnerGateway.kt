/*
 * Defines the phone's whole contract with the paired desktop: pairing by device id or scanned QR
 * payload, connecting, dispatching and steering tasks, downloading artifacts, answering
 * confirmations, and observing diffs, activity, sessions, chat, automations and relay routes. Live
 * state arrives through flows, while most commands are suspend calls. Pairing yields a
 * PairingOutcome, and connect then binds a desktop that is already paired. Several members carry
 * defaults (false returns, a no-op toggle, an empty automation flow), so an implementation may
 * leave them out.
 */
package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.domain.model.ActivityFlow
import dev.beldevio.mobile.domain.model.Artifact
import dev.beldevio.mobile.domain.model.Automation
import dev.beldevio.mobile.domain.model.CodeDiff
import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.Decision
import dev.beldevio.mobile.domain.model.DeviceEntry
import dev.beldevio.mobile.domain.model.RouteStatus
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SessionSummary
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * The boundary to the paired desktop.
 */
interface RunnerGateway {
    /** Live connection posture. */
    val connection: Flow<ConnectionState>

    /** Discover registered devices. */
    suspend fun listDevices(): List<DeviceEntry>

    /** Present this identity to the desktop (first-time pairing). */
    suspend fun requestPairing(deviceId: String): PairingOutcome

    /**
     * Accept a desktop's offer decoded from its pairing QR code. `payload` is
     * the raw scanned string. Returns [PairingOutcome.AwaitDesktopApproval]
     * on acceptance, or another [PairingOutcome] otherwise.
     */
    suspend fun pairByQrCode(payload: String): PairingOutcome

    /** Connect to an already-bound desktop. */
    suspend fun connect(deviceId: String)

    /**
     * Ends the current desktop connection; it takes no device id, so it applies to the link opened
     * by connect.
     */
    suspend fun disconnect()

    /** Dispatch a new task in `sessionId`. */
    suspend fun startTask(instruction: String, sessionId: String?): StartResult

    /** Continue an existing task with a follow-up message. */
    suspend fun sendFollowUp(taskId: String, text: String)

    /** Cancel a running task. */
    suspend fun cancelTask(taskId: String)

    /** Recent conversations from the desktop. */
    suspend fun sessions(): List<SessionSummary>

    /** The desktop's artifact list for one session. */
    fun artifacts(sessionId: String): Flow<List<Artifact>>

    /** Download one artifact's bytes. */
    suspend fun fetchArtifact(artifactId: String, returnInline: Boolean): ArtifactBytes

    /** Approval requests pushed by the desktop. */
    fun confirmations(): Flow<List<Confirmation>>

    /**
     * Sends the user's answer to one confirmation taken from the confirmations flow. The declared
     * java.security exceptions cover key, algorithm and signature failures; Kotlin callers are not
     * forced to catch them, but Java callers are.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    suspend fun decide(confirmationId: String, decision: Decision)

    /** Diff or activity record for the routed task. No rendering here. */
    fun diff(taskId: String): Flow<CodeDiff>
    /**
     * Streams activity records for one task; requestActivity asks for snapshots and, in its
     * default form, does nothing and returns false.
     */
    fun activity(taskId: String): Flow<ActivityFlow>

    /**
     * Request activity snapshots for a task; [force] re-requests them.
     * Default no-op.
     */
    fun requestActivity(taskId: String, force: Boolean = false): Boolean = false

    /** Re-bind from the stored paired identity. Returns true on success. */
    suspend fun reconnectFromIdentity(): Boolean = false

    /** Session updates from the desktop. */
    fun sessionUpdates(): Flow<SessionSummary>

    /** Live inbound chat bubbles and echoes. */
    val chatEchoes: Flow<SayBubble>

    /** Automation flows on the device. */
    fun automations(): Flow<List<Automation>> = flowOf(emptyList())

    /** Enable/disable one automation. Default no-op. */
    fun toggleAutomation(taskId: String, enabled: Boolean) {}

    /** Request a fresh automation snapshot. */
    fun fetchAutomations(): Boolean = false

    /** Availability of the bound device across relay routes. */
    val routes: Flow<List<RouteStatus>>
}
