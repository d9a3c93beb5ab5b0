package dev.beldevio.mobile.feature.settings

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.data.store.LocalMemoryStoreImpl
import dev.beldevio.mobile.feature.showScreen
import dev.beldevio.mobile.state.LocalMemoryViewModel
import dev.beldevio.mobile.ui.AppRootMemoryContent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MemoryScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val store = LocalMemoryStoreImpl(ApplicationProvider.getApplicationContext())

    private fun show(vm: LocalMemoryViewModel) = showScreen {
        val nav = rememberNavController()
        val state = vm.state.collectAsState()
        NavHost(nav, startDestination = "localMemory") {
            composable("localMemory") { AppRootMemoryContent(state, vm, nav)(this, it) }
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun stored() = runBlocking { store.load().map { it.text } }

    /** Add, edit and forget one memory; each step lands in the store behind the screen. */
    @Test
    fun addEditAndForgetAMemory() {
        show(LocalMemoryViewModel(store))
        waitFor("Nothing remembered yet")
        compose.onNodeWithText("Add one").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Keep answers short")
        compose.onNodeWithText("Save").performClick()
        waitFor("记下了。从现在起每次任务都带着这一条。")
        assertEquals(listOf("Keep answers short"), stored())

        compose.onNodeWithText("Keep answers short").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Answer in English")
        compose.onNodeWithText("Save").performClick()
        waitFor("改好了。从现在起带着改过的这一条。")
        assertEquals(listOf("Answer in English"), stored())

        compose.onNodeWithText("Forget").performClick()
        compose.onNodeWithText("Confirm forget").performClick()
        waitFor("忘掉了这一条。已经记过的别处不受影响。")
        assertEquals(emptyList<String>(), stored())
    }

    /** A blank memory is refused: the editor stays open with a note and nothing is stored. */
    @Test
    fun blankMemoryIsRefused() {
        show(LocalMemoryViewModel(store))
        waitFor("Nothing remembered yet")
        compose.onNodeWithText("Add one").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        compose.onNodeWithText("Save").performClick()
        waitFor("空着的一句话不记，也不关掉这一格。")
        compose.onNodeWithText("What to remember").assertExists()
        assertEquals(emptyList<String>(), stored())
    }
}
