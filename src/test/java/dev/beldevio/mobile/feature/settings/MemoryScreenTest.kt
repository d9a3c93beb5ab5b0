package dev.beldevio.mobile.feature.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.feature.openFromSettings
import dev.beldevio.mobile.feature.waitForText
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The memory screen from MainActivity, on the app's memory store. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class MemoryScreenTest {
    init { AndroidKeyStoreStub.install() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun stored() = runBlocking { (compose.activity.application as BeldeVioApp).graph.memories.load().map { it.text } }

    private fun openMemory() {
        // The store's DataStore outlives a test in this JVM; start from no memories.
        runBlocking { (compose.activity.application as BeldeVioApp).graph.memories.save(emptyList()) }
        compose.openFromSettings("Memory")
        compose.waitForText("Nothing remembered yet")
        compose.onNodeWithText("Add one").performClick()
    }

    /** Add, edit and forget one memory; each step lands in the store behind the screen. */
    @Test
    fun addEditAndForgetAMemory() {
        openMemory()
        compose.onNode(hasSetTextAction() and hasText("What to remember")).performTextReplacement("Keep answers short")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("记下了。从现在起每次任务都带着这一条。")
        assertEquals(listOf("Keep answers short"), stored())

        compose.onNodeWithText("Keep answers short").performClick()
        compose.onNode(hasSetTextAction() and hasText("What to remember")).performTextReplacement("Answer in English")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("改好了。从现在起带着改过的这一条。")
        assertEquals(listOf("Answer in English"), stored())

        compose.onNodeWithText("Forget").performClick()
        compose.onNodeWithText("Confirm forget").performClick()
        compose.waitForText("忘掉了这一条。已经记过的别处不受影响。")
        assertEquals(emptyList<String>(), stored())
    }

    /** A blank memory is refused: the editor stays open with a note and nothing is stored. */
    @Test
    fun blankMemoryIsRefused() {
        openMemory()
        compose.onNode(hasSetTextAction() and hasText("What to remember")).performTextReplacement("   ")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("空着的一句话不记，也不关掉这一格。")
        compose.onNodeWithText("What to remember").assertExists()
        assertEquals(emptyList<String>(), stored())
    }
}
