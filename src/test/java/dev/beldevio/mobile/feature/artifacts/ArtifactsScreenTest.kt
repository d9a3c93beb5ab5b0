package dev.beldevio.mobile.feature.artifacts

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.R
import dev.beldevio.mobile.ui.AppRule
import dev.beldevio.mobile.ui.back
import dev.beldevio.mobile.ui.graph
import dev.beldevio.mobile.ui.openDrawer
import dev.beldevio.mobile.ui.send
import dev.beldevio.mobile.ui.shown
import dev.beldevio.mobile.ui.tap
import dev.beldevio.mobile.feature.awaitReal
import dev.beldevio.mobile.feature.awaitText
import dev.beldevio.stubs.runner.RunnerStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The artifacts screen from MainActivity: a remote task of the runner stand-in, "quarterly report
 * draft", approved on the home screen, leaves quarterly-report-draft.txt; its session's deliverables
 * row opens the screen. Real gateway, view model and saver.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class ArtifactsScreenTest {
    @get:Rule val rule: AppRule = createAndroidComposeRule<MainActivity>()
    private val stub = RunnerStub(stepMs = 40).start()
    private val activity get() = rule.activity
    private val name = "quarterly-report-draft.txt"
    private val savedFile get() = File(activity.filesDir, "artifacts/$name")

    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)

    @Before
    fun openArtifacts() {
        runBlocking { rule.graph.gateway.pairByQrCode(stub.pairingCode()) }
        rule.openDrawer()
        rule.tap("Remote")
        rule.back()
        rule.shown("LAN")
        rule.send("Tell your computer what to do…", "quarterly report draft")
        rule.tap("批准执行")
        rule.shown("产物 1 个")
        rule.tap("打开")
        rule.awaitText(name)
    }

    @After fun tearDown() = stub.stop()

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
