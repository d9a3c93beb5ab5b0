package dev.beldevio.mobile.feature.settings

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.data.agent.HttpLlmClient
import dev.beldevio.mobile.data.store.CustomModelStoreImpl
import dev.beldevio.mobile.feature.showScreen
import dev.beldevio.mobile.state.LocalModelViewModel
import dev.beldevio.mobile.ui.LocalModelRouteContent
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import dev.beldevio.stubs.llm.LlmStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The localModels screen on its real view model, card store and HTTP client, against the LLM stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1200dp")
class LocalModelScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val llm = LlmStandIn(apiKey = "sk-test").start()
    private val store = run { AndroidKeyStoreStub.install(); CustomModelStoreImpl(ApplicationProvider.getApplicationContext()) }

    @After fun down() = llm.stop()

    private fun show() {
        val client = HttpLlmClient()
        val vm = LocalModelViewModel(store, client, client)
        showScreen {
            val nav = rememberNavController()
            val state = vm.state.collectAsState()
            NavHost(nav, startDestination = "localModels") {
                composable("localModels") { with(LocalModelRouteContent(vm, state, nav)) { invoke(it) } }
            }
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun clickLabelled(label: String) =
        compose.onNode(SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label })
            .performClick()

    /** Add a provider, fetch its models, test & save one, make it current, then delete it. */
    @Test
    fun addFetchSaveActivateAndDeleteAModel() {
        show()
        waitFor("No models yet")
        compose.onNodeWithText("Add model").performClick()
        field("Base URL").performTextReplacement(llm.baseUrl)
        field("Key").performTextReplacement("sk-test")
        compose.onNodeWithText("Fetch model list").performClick()
        waitFor("standin-tools")
        compose.onNodeWithText("standin-tools").performClick()
        compose.onNodeWithText("Test and save").performClick()
        waitFor("存好了。")
        val card = runBlocking { store.watch().first().single() }
        assertEquals("standin-tools", card.model)
        assertTrue(llm.requests.any { it.toString().contains("probe_ping") })

        clickLabelled("Use this model")
        compose.waitUntil(5_000) { runBlocking { store.activeId() } == card.id }
        waitFor("Current")

        clickLabelled("Delete this model")
        compose.onNodeWithText("Delete").performClick()
        waitFor("删掉了，现在一张不剩。")
        assertEquals(emptyList<Any>(), runBlocking { store.watch().first() })
    }

    /** Test & save with no base URL is refused before any request goes out. */
    @Test
    fun saveWithoutBaseUrlIsRefused() {
        show()
        waitFor("No models yet")
        compose.onNodeWithText("Add model").performClick()
        compose.onNodeWithText("Test and save").performClick()
        waitFor("服务地址没填。")
        assertTrue(llm.requests.isEmpty())
        assertEquals(emptyList<Any>(), runBlocking { store.watch().first() })
    }
}
