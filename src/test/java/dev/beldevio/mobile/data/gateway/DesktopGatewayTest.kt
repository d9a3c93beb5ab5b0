package dev.beldevio.mobile.data.gateway

import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.data.store.ArtifactSaver
import dev.beldevio.mobile.data.store.IdentityStoreImpl
import dev.beldevio.mobile.data.store.SnapshotStoreImpl
import dev.beldevio.mobile.data.store.TrustedDesktopStoreImpl
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.Decision
import dev.beldevio.mobile.domain.model.RouteKind
import dev.beldevio.mobile.domain.model.SayRole
import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.domain.repo.PairingOutcome
import dev.beldevio.mobile.domain.repo.StartResult
import dev.beldevio.mobile.state.HomeViewModel
import dev.beldevio.stubs.runner.RunnerStub
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The real gateway, built as AppGraph builds it, against the runner stand-in on loopback.
 * Conscrypt is off: on the JVM it takes the X25519 agreement but not the JDK's X25519 keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DesktopGatewayTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stub = RunnerStub(stepMs = 40).start()
    private lateinit var identities: IdentityStoreImpl
    private lateinit var trusted: TrustedDesktopStoreImpl
    private lateinit var gateway: DesktopGateway

    @Before
    fun setUp() = runBlocking {
        identities = IdentityStoreImpl(ctx)
        trusted = TrustedDesktopStoreImpl(ctx)
        identities.clear()
        trusted.clear()
        gateway = DesktopGateway(scope, identities = identities, trustedStore = trusted)
    }

    @After
    fun tearDown() {
        stub.stop()
        scope.cancel()
    }

    private suspend fun <T> Flow<T>.await(what: (T) -> Boolean): T = withTimeout(10_000) { first(what) }

    /** Starts watching a hot flow now, so nothing emitted from here on is missed. */
    private fun <T> CoroutineScope.watch(flow: Flow<T>, what: (T) -> Boolean): Deferred<T> =
        async(start = CoroutineStart.UNDISPATCHED) { flow.await(what) }

    private suspend fun pair(): PairingOutcome.Bound =
        gateway.pairByQrCode(stub.pairingCode()).let { it as? PairingOutcome.Bound ?: error("not paired: $it") }

    /** Starts a task and runs it up to its confirmation card. */
    private suspend fun startToConfirm(text: String): String {
        val id = (gateway.startTask(text, null) as StartResult.Accepted).taskId
        gateway.confirmations().await { list -> list.any { it.taskId == id } }
        return id
    }

    private suspend fun decide(id: String, decision: Decision) {
        val card = gateway.confirmations().await { list -> list.any { it.taskId == id } }.first { it.taskId == id }
        gateway.decide(card.id, decision)
        gateway.confirmations().await { list -> list.none { it.taskId == id } }
    }

    @Test
    fun pastedCodePairsConnectsAndIsRemembered() = runBlocking {
        assertEquals("stub-desktop", pair().backendName)
        val c = gateway.connection.first() as ConnectionState.Connected
        assertEquals(RouteKind.LAN, c.route)
        assertEquals(stub.url, identities.load()!!.lanUrl)
        assertEquals(listOf("stub-desktop"), trusted.load().map { it.name })
    }

    @Test
    fun reconnectsAfterTheDesktopRestarts() = runBlocking {
        pair()
        stub.stop()
        gateway.connection.await { it is ConnectionState.Reconnecting }
        stub.start()
        gateway.connection.await { it is ConnectionState.Connected }
        assertTrue(gateway.sessions().isEmpty())
    }

    @Test
    fun listsTheDesktopsSessions() = runBlocking {
        pair()
        startToConfirm("整理 下载 文件夹")
        startToConfirm("写 周报")
        assertEquals(listOf("写 周报", "整理 下载 文件夹"), gateway.sessions().map { it.title })
    }

    @Test
    fun startedTaskReportsProgressActivityAndDiff() = runBlocking {
        pair()
        val awaiting = watch(gateway.sessionUpdates()) { it.status == SessionStatus.AWAITING_CONFIRM }
        val id = startToConfirm("Fix login bug")
        assertEquals(60, awaiting.await().progress!!.percent)
        val flow = gateway.activity(id).await { f -> f.stages.any { s -> s.steps.size == 3 } }
        assertEquals("Fix login bug", flow.rounds.single().user)
        val diff = gateway.diff(id).first()
        assertEquals("notes/fix-login-bug.md", diff.files.single().path)
        assertTrue(diff.files.single().hunks.single().lines.any { it.text == "- login" })
    }

    @Test
    fun followUpRunsAnotherRoundInTheSameSession() = runBlocking {
        pair()
        val id = startToConfirm("first round")
        decide(id, Decision.ALLOW)
        gateway.activity(id).await { f -> f.rounds.lastOrNull()?.assistant != null }
        val echo = watch(gateway.chatEchoes) { true }
        gateway.sendFollowUp(id, "second round")
        assertEquals(SayRole.USER to "second round", echo.await().let { it.role to it.text })
        val flow = gateway.activity(id).await { f -> f.rounds.size == 2 }
        assertEquals("second round", flow.rounds.last().user)
    }

    @Test
    fun cancelEndsTheTaskAndItsConfirmation() = runBlocking {
        pair()
        val id = startToConfirm("long job")
        val cancelled = watch(gateway.sessionUpdates()) { it.id == id && it.status == SessionStatus.CANCELLED }
        gateway.cancelTask(id)
        cancelled.await()
        gateway.confirmations().await { it.isEmpty() }
        Unit
    }

    @Test
    fun allowFinishesTheTaskAndDenyStopsIt() = runBlocking {
        pair()
        val allowed = startToConfirm("allow me")
        val denied = startToConfirm("deny me")
        val done = watch(gateway.sessionUpdates()) { it.id == allowed && it.status == SessionStatus.DONE }
        decide(allowed, Decision.ALLOW)
        decide(denied, Decision.DENY)
        done.await()
        val after = gateway.sessions().associateBy { it.id }
        assertEquals(SessionStatus.DONE, after.getValue(allowed).status)
        assertEquals(1, after.getValue(allowed).artifactCount)
        assertEquals(SessionStatus.CANCELLED, after.getValue(denied).status)
        assertEquals(0, after.getValue(denied).artifactCount)
    }

    @Test
    fun artifactIsListedFetchedAndSaved() = runBlocking {
        pair()
        val id = startToConfirm("quarterly report draft")
        decide(id, Decision.ALLOW)
        val art = gateway.artifacts(id).await { it.isNotEmpty() }.single()
        assertEquals("quarterly-report-draft.txt", art.name)
        val got = gateway.fetchArtifact(art.id, returnInline = false)
        assertFalse(got.partial)
        assertTrue(String(got.bytes).startsWith("任务：quarterly report draft"))
        val dir = Files.createTempDirectory("artifacts").toFile()
        val saved = ArtifactSaver(dir).save(got.name, got.bytes)
        assertEquals(String(got.bytes), File(saved.path).readText())
        assertEquals(art.name, saved.name)
    }

    @Test
    fun homeDetailShowsTheSelectedSessionsDiffAndDeliverables() = runBlocking {
        pair()
        val id = startToConfirm("weekly notes")
        decide(id, Decision.ALLOW)
        val home = HomeViewModel(gateway, SnapshotStoreImpl(ctx, scope), identities, demoMode = false)
        home.select(id)
        val end = System.currentTimeMillis() + 30_000
        while (home.state.value.detail.let { it.diff == null || it.artifacts.isEmpty() }) {
            check(System.currentTimeMillis() < end) { "detail never filled: ${home.state.value.detail}" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("weekly-notes.txt", home.state.value.detail.artifacts.single().name)
    }

    @Test
    fun automationsAreListedAndToggled() = runBlocking {
        pair()
        val list = gateway.automations().await { it.isNotEmpty() }
        assertEquals(listOf(true, false), list.map { it.enabled })
        gateway.toggleAutomation("auto-1", false)
        gateway.automations().await { l -> l.first { it.id == "auto-1" }.enabled.not() }
        gateway.toggleAutomation("auto-1", true)
        gateway.automations().await { l -> l.first { it.id == "auto-1" }.enabled }
        Unit
    }

    @Test
    fun forgottenDesktopIsNotReconnectedOnNextStart() = runBlocking {
        val ed = identities.run { pair(); load()!!.desktopEdPublicB64 }
        gateway.disconnect()
        assertTrue(DesktopGateway(scope, identities = identities, trustedStore = trusted).reconnectFromIdentity())
        trusted.forget(ed)
        assertFalse(DesktopGateway(scope, identities = identities, trustedStore = trusted).reconnectFromIdentity())
    }

    @Test
    fun wrongPairingCodesFail() = runBlocking {
        assertTrue(gateway.pairByQrCode("rbpair:not-a-code") is PairingOutcome.Failed)
        assertEquals(ConnectionState.Unpaired, gateway.connection.first())
        // A code whose url was altered no longer matches the desktop's signature.
        val code = stub.pairingCode()
        val body = String(java.util.Base64.getUrlDecoder().decode(code.removePrefix("rbpair:")))
        val forged = "rbpair:" + java.util.Base64.getUrlEncoder().encodeToString(body.replace("127.0.0.1", "127.0.0.2").toByteArray())
        assertTrue(gateway.pairByQrCode(forged) is PairingOutcome.Failed)
        // A code already used by another phone is refused by the desktop.
        DesktopGateway(scope, identities = IdentityStoreImpl(ctx), trustedStore = trusted).pairByQrCode(code)
        val used = gateway.pairByQrCode(code) as PairingOutcome.Failed
        assertTrue(used.userMessage, used.userMessage.contains("用过"))
        assertTrue(gateway.connection.first() !is ConnectionState.Pairing)
    }

    @Test
    fun droppedConnectionRefusesWorkThenRecovers() = runBlocking {
        pair()
        stub.dropLinks()
        gateway.connection.await { it is ConnectionState.Reconnecting }
        assertTrue(gateway.startTask("while down", null) is StartResult.Refused)
        gateway.connection.await { it is ConnectionState.Connected }
        assertTrue(gateway.startTask("after recovery", null) is StartResult.Accepted)
    }
}
