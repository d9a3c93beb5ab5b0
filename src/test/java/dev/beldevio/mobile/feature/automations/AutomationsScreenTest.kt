package dev.beldevio.mobile.feature.automations

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.domain.repo.PairingOutcome
import dev.beldevio.mobile.feature.openFromSettings
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import dev.beldevio.stubs.runner.RunnerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The desktop's scheduled tasks from MainActivity, with the app's gateway paired to the runner stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class AutomationsScreenTest {
    init { AndroidKeyStoreStub.install() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val stub = RunnerStub().start()

    @After fun down() = stub.stop()

    private fun waitForDescription(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    /** Lists the desktop's scheduled tasks, pauses one and resumes it again. */
    @Test
    fun listsDesktopAutomationsAndPausesAndResumesOne() {
        val gateway = (compose.activity.application as BeldeVioApp).graph.gateway
        assertTrue(runBlocking { gateway.pairByQrCode(stub.pairingCode()) } is PairingOutcome.Bound)
        compose.openFromSettings("Scheduled tasks")

        waitForDescription("Pause 每天整理下载文件夹")
        compose.onNodeWithText("2 tasks").assertExists()
        compose.onNodeWithText("周五写周报草稿").assertExists()

        compose.onNode(isToggleable() and hasAnyAncestor(hasContentDescription("Pause 每天整理下载文件夹"))).performClick()
        waitForDescription("Resume 每天整理下载文件夹")
        compose.onNode(isToggleable() and hasAnyAncestor(hasContentDescription("Resume 每天整理下载文件夹"))).performClick()
        waitForDescription("Pause 每天整理下载文件夹")
    }
}
