package dev.beldevio.mobile.feature.automations

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.data.gateway.DesktopGateway
import dev.beldevio.mobile.data.store.IdentityStoreImpl
import dev.beldevio.mobile.data.store.TrustedDesktopStoreImpl
import dev.beldevio.mobile.domain.repo.PairingOutcome
import dev.beldevio.mobile.feature.showScreen
import dev.beldevio.stubs.runner.RunnerStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The automations screen on the real gateway, paired with the runner stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1200dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class AutomationsScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stub = RunnerStub().start()

    @After fun down() { stub.stop(); scope.cancel() }

    private fun waitForDescription(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    /** Lists the desktop's scheduled tasks, pauses one and resumes it again. */
    @Test
    fun listsDesktopAutomationsAndPausesAndResumesOne() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val gateway = DesktopGateway(scope, identities = IdentityStoreImpl(ctx), trustedStore = TrustedDesktopStoreImpl(ctx))
        assertTrue(runBlocking { gateway.pairByQrCode(stub.pairingCode()) } is PairingOutcome.Bound)
        showScreen { AutomationsScreen(gateway, onBack = {}) }

        waitForDescription("Pause 每天整理下载文件夹")
        compose.onNodeWithText("2 tasks").assertExists()
        compose.onNodeWithText("周五写周报草稿").assertExists()

        compose.onNode(isToggleable() and hasAnyAncestor(hasContentDescription("Pause 每天整理下载文件夹"))).performClick()
        waitForDescription("Resume 每天整理下载文件夹")
        compose.onNode(isToggleable() and hasAnyAncestor(hasContentDescription("Resume 每天整理下载文件夹"))).performClick()
        waitForDescription("Pause 每天整理下载文件夹")
    }
}
