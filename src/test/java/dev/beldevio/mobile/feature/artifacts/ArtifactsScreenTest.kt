package dev.beldevio.mobile.feature.artifacts

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.beldevio.mobile.R
import dev.beldevio.mobile.data.gateway.DesktopGateway
import dev.beldevio.mobile.data.store.IdentityStoreImpl
import dev.beldevio.mobile.data.store.TrustedDesktopStoreImpl
import dev.beldevio.mobile.designsystem.BeldeVioTheme
import dev.beldevio.mobile.domain.model.Decision
import dev.beldevio.mobile.domain.repo.StartResult
import dev.beldevio.mobile.feature.awaitReal
import dev.beldevio.mobile.feature.awaitText
import dev.beldevio.stubs.runner.RunnerStub
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The artifacts screen for one finished task of the runner stand-in, through the real gateway, view
 * model and saver: the task "quarterly report draft" leaves quarterly-report-draft.txt behind.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h2000dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class ArtifactsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stub = RunnerStub(stepMs = 40).start()
    private lateinit var activity: ComponentActivity
    private val name = "quarterly-report-draft.txt"
    private val savedFile get() = File(activity.filesDir, "artifacts/$name")

    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val identities = IdentityStoreImpl(activity)
        val trusted = TrustedDesktopStoreImpl(activity)
        val gateway = DesktopGateway(scope, identities = identities, trustedStore = trusted)
        val sessionId = runBlocking {
            identities.clear()
            trusted.clear()
            gateway.pairByQrCode(stub.pairingCode())
            val id = (gateway.startTask("quarterly report draft", null) as StartResult.Accepted).taskId
            withTimeout(10_000) {
                val card = gateway.confirmations().first { l -> l.any { it.taskId == id } }.first { it.taskId == id }
                gateway.decide(card.id, Decision.ALLOW)
                gateway.artifacts(id).first { it.isNotEmpty() }
            }
            id
        }
        activity.setContent { BeldeVioTheme(darkTheme = true) { ArtifactsScreen(gateway, sessionId, onBack = {}) } }
        rule.awaitText(name)
    }

    @After
    fun tearDown() {
        stub.stop()
        scope.cancel()
    }

    @Test
    fun listsTheSessionsArtifacts() {
        rule.awaitText(str(R.string.art_section_count, 1))
        rule.onNodeWithContentDescription(str(R.string.art_view_file, name)).assertExists()
    }

    @Test
    fun previewsOne() {
        rule.onNodeWithContentDescription(str(R.string.art_preview_name, name)).performClick()
        rule.awaitText("任务：quarterly report draft")
        // The sheet's nodes merge into one; the touch lands on the Close button's own text.
        rule.onNodeWithText(str(R.string.art_close), useUnmergedTree = true).performClick()
        rule.awaitReal { !rule.onAllNodesExist("任务：quarterly report draft") }
    }

    @Test
    fun savesToTheDevice() {
        rule.onNodeWithContentDescription(str(R.string.art_download_name, name)).performClick()
        rule.awaitText(str(R.string.art_saved_local))
        assertTrue(savedFile.readText().startsWith("任务：quarterly report draft"))
    }

    @Test
    fun removesTheLocalCopy() {
        rule.onNodeWithContentDescription(str(R.string.art_download_name, name)).performClick()
        rule.awaitReal { savedFile.isFile }
        rule.onNode(hasContentDescription(str(R.string.art_remove_local_name, name))).performClick()
        rule.awaitReal { !savedFile.exists() }
        assertEquals(0, rule.onAllNodes(hasContentDescription(str(R.string.art_remove_local_name, name))).fetchSemanticsNodes().size)
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesExist(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
