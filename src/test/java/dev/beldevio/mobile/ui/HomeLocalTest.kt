package dev.beldevio.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.agent.CustomModelDef
import dev.beldevio.mobile.state.HomeViewModel
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import dev.beldevio.stubs.llm.LlmStandIn
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Home's on-device chat against the LLM stand-in, with its model set as the active card. */
@RunWith(RobolectricTestRunner::class)
class HomeLocalTest {
    @get:Rule val rule: AppRule = createAndroidComposeRule<MainActivity>()
    private val llm = LlmStandIn(chunkDelayMs = 20).start()
    private val ask = "Ask the phone assistant…"

    @Before fun model() = runBlocking {
        AndroidKeyStoreStub.install()
        rule.graph.models.upsert(CustomModelDef("m1", "stand-in", llm.baseUrl, "sk-test", "standin-tools", hasKey = true, supportsTasks = true))
        rule.graph.models.setActive("m1")
        rule.shown("stand-in")
    }

    @After fun down() = llm.stop()

    private fun lastUserText() = llm.requests.last().toString()

    @Test fun asksStreamsAllowsAndDeniesAToolAndStops() {
        rule.send(ask, "hello there")
        rule.shown("收到：hello there")
        assertEquals("true", llm.requests.last()["stream"].toString())

        rule.send(ask, "timer_start {\"minutes\": 5}")
        rule.shown("起一个倒计时")
        rule.tap("Allow")
        rule.shown("timer_start 回报", substring = true)

        rule.send(ask, "timer_start {\"minutes\": 6}")
        rule.shown("起一个倒计时")
        rule.tap("Deny")
        rule.gone("起一个倒计时")
        rule.waitUntil(15_000) { rule.count("timer_start 回报", substring = true) == 2 }

        rule.send(ask, "long " + "words ".repeat(120))
        rule.tapIcon("Stop")
        rule.shown("（按了停止", substring = true)
    }

    @Test fun aSendRefusedInAnotherSessionLeavesTheRunWithItsOwnSession() {
        rule.send(ask, "long " + "words ".repeat(400))
        val vm = ViewModelProvider(rule.activity)[HomeViewModel::class.java]
        rule.waitUntil(15_000) { rule.waitForIdle(); vm.state.value.localStreamingText != null }
        val running = vm.state.value.selectedId ?: "__local_assistant__"
        rule.runOnUiThread {
            vm.newLocalSession()
            val other = vm.state.value.selectedId
            vm.updateDraft("second question")
            vm.onComposerSend()
            assertTrue(vm.state.value.composerHint?.text.orEmpty().startsWith("上一条还在跑"))
            // Back on the running session its partial answer shows, and the blank one left is dropped.
            vm.selectLocalSession(running)
            assertTrue(vm.state.value.localStreamingText != null)
            assertTrue(vm.state.value.localSessions.none { it.id == other })
        }
        rule.tapIcon("Stop")
        rule.shown("（按了停止", substring = true)
    }

    @Test fun quotesAReply() {
        rule.send(ask, "good morning")
        rule.shown("收到：good morning")
        // The answer is settled into its turn (no Stop key) before its bubble is pressed.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isEmpty() }
        // The offer clears itself on a timer, so the clock stands still while it is taken.
        rule.mainClock.autoAdvance = false
        rule.onAllNodesWithText("收到：good morning")[0].performTouchInput { longClick() }
        rule.mainClock.advanceTimeBy(1_000)
        rule.onAllNodesWithText("Quote this")[0].performClick()
        rule.mainClock.autoAdvance = true
        rule.shown("已引用那一句", substring = true)
        rule.send(ask, "and in French?")
        rule.shown("收到：引用：收到：good morning", substring = true)
        assertTrue(lastUserText().contains("and in French?"))
    }

    @Test fun attachesAFile() {
        rule.send(ask, "hello there")
        rule.shown("收到：hello there")
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Add content").fetchSemanticsNodes().isNotEmpty() }
        rule.tapIcon("Add content")
        rule.tap("File")
        val uri = Uri.parse("content://files.test/notes.txt")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("milk, eggs, bread".toByteArray()))
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        rule.shown("notes.txt")
        rule.send(ask, "what should I buy")
        // The stand-in says back what it was sent; the file's text went with it.
        rule.shown("收到：what should I buy", substring = true)
        val sent = lastUserText()
        assertTrue(sent, sent.contains("milk, eggs, bread"))
    }
}
