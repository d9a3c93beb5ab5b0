package dev.beldevio.mobile.feature.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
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

/** The localModels screen from MainActivity, on the app's card store and LLM client, against the LLM stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class LocalModelScreenTest {
    init { AndroidKeyStoreStub.install() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val llm = LlmStandIn(apiKey = "sk-test").start()
    private val store get() = (compose.activity.application as BeldeVioApp).graph.models

    @After fun down() = llm.stop()

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun clickLabelled(label: String) =
        compose.onNode(SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label })
            .performClick()

    private fun openAdd() {
        // The store's DataStore outlives a test in this JVM; start from no cards.
        runBlocking { store.watch().first().forEach { store.remove(it.id) } }
        compose.openFromSettings("Assistant model")
        compose.waitForText("No models yet")
        compose.onNodeWithText("Add model").performClick()
    }

    /** Add a provider, fetch its models, test & save one, make it current, then delete it. */
    @Test
    fun addFetchSaveActivateAndDeleteAModel() {
        openAdd()
        field("Base URL").performTextReplacement(llm.baseUrl)
        field("Key").performTextReplacement("sk-test")
        compose.onNodeWithText("Fetch model list").performClick()
        compose.waitForText("standin-tools")
        compose.onNodeWithText("standin-tools").performClick()
        compose.onNodeWithText("Test and save").performClick()
        compose.waitForText("存好了。")
        val card = runBlocking { store.watch().first().single() }
        assertEquals("standin-tools", card.model)
        assertTrue(llm.requests.any { it.toString().contains("probe_ping") })

        clickLabelled("Use this model")
        compose.waitUntil(5_000) { runBlocking { store.activeId() } == card.id }
        compose.waitForText("Current")

        clickLabelled("Delete this model")
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("删掉了，现在一张不剩。")
        assertEquals(emptyList<Any>(), runBlocking { store.watch().first() })
    }

    /** Test & save with no base URL is refused before any request goes out. */
    @Test
    fun saveWithoutBaseUrlIsRefused() {
        openAdd()
        compose.onNodeWithText("Test and save").performClick()
        compose.waitForText("服务地址没填。")
        assertTrue(llm.requests.isEmpty())
        assertEquals(emptyList<Any>(), runBlocking { store.watch().first() })
    }
}
