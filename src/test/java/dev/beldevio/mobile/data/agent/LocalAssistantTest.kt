package dev.beldevio.mobile.data.agent

import android.app.Application
import android.provider.AlarmClock
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import dev.beldevio.mobile.agent.AbortReason
import dev.beldevio.mobile.agent.AgentEvent
import dev.beldevio.mobile.agent.AgentLoop
import dev.beldevio.mobile.agent.AgentOutcome
import dev.beldevio.mobile.agent.CustomModelDef
import dev.beldevio.mobile.agent.LlmClient
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ChatOutcome
import dev.beldevio.mobile.agent.ChatRequest
import dev.beldevio.mobile.agent.MODEL_PRESETS
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.ProbeVerdict
import dev.beldevio.mobile.agent.StopFlag
import dev.beldevio.mobile.agent.ToolAsk
import dev.beldevio.mobile.agent.ToolCall
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.VaultBroker
import dev.beldevio.mobile.agent.CatalogOutcome
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.renderMemoryBlock
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.data.store.CustomModelStoreImpl
import dev.beldevio.mobile.data.store.LocalMemoryStoreImpl
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import dev.beldevio.stubs.llm.LlmStandIn
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The local assistant as LocalAssistantImpl.ask builds it (memory tools, memory block, one
 * AgentLoop per question) over HttpLlmClient, against the LLM stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalAssistantTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val memories = LocalMemoryStoreImpl(app)
    private val events = mutableListOf<AgentEvent>()
    private var llm = LlmStandIn().start()

    @After fun down() = llm.stop()

    private fun model(name: String = "standin-tools", key: String = "sk-test", base: String = llm.baseUrl) =
        CustomModelDef("m-1", "stand-in", base, key, name, hasKey = true)

    private fun ask(
        text: String,
        def: CustomModelDef = model(),
        client: LlmClient = HttpLlmClient(),
        extra: List<LocalTool> = emptyList(),
        stop: StopFlag = StopFlag(),
        onEvent: (AgentEvent) -> Unit = {},
        confirm: suspend (ToolCall, ToolAsk) -> Boolean = { _, _ -> true },
    ): AgentOutcome = runBlocking {
        AgentLoop(
            client = client,
            toolkit = ToolKit(memoryTools(memories) + extra),
            model = def,
            memoryBlock = renderMemoryBlock(memories.load()),
            confirm = confirm,
            onEvent = { events += it; onEvent(it) },
        ).run(text, emptyList(), stop, emptyList())
    }

    /** A CONFIRM tool in place of the phone tools that join later. */
    private class PinNote : LocalTool {
        var pinned: String? = null
        override val name = "pin_note"
        override val title = "钉一条便签"
        override val description = "把一句话钉到桌面"
        override val policy = ToolPolicy.CONFIRM
        override fun params(): JsonObject = props("text" to stringProp("要钉的话"))
        override suspend fun run(args: JsonObject): ToolResult {
            pinned = args.str("text")
            return ToolResult.Done("钉好了：$pinned")
        }
    }

    @Test
    fun answerArrivesStreamed() {
        val out = ask("你好，今天怎么样") as AgentOutcome.Done
        val pieces = events.filterIsInstance<AgentEvent.Streaming>().map { it.text }
        assertTrue(pieces.size > 1)
        assertEquals("收到：你好，今天怎么样", pieces.joinToString(""))
        assertEquals(pieces.joinToString(""), out.text)
        assertEquals(listOf("user", "assistant"), out.fresh.map { it.role })
    }

    @Test
    fun directToolRemembersThenForgets() {
        val said = ask("请 remember_local {\"text\":\"我喜欢喝绿茶\"}") as AgentOutcome.Done
        assertTrue(said.text.contains("已记下"))
        assertTrue(runBlocking { memories.load() }.any { it.text == "我喜欢喝绿茶" })
        assertTrue(events.any { it is AgentEvent.Step && it.step.ok && it.step.title == "记一条长记忆" })

        val gone = ask("不用记了，forget_local {\"text\":\"绿茶\"}") as AgentOutcome.Done
        assertTrue(gone.text.contains("已删掉"))
        assertTrue(runBlocking { memories.load() }.none { it.text.contains("绿茶") })
    }

    @Test
    fun theAppsAssistantAsksBeforeAPhoneToolThenRunsIt() = runBlocking {
        // Built as AppGraph builds it: the active card of the model store, the phone's tool list.
        AndroidKeyStoreStub.install()
        val models = CustomModelStoreImpl(app)
        models.upsert(model())
        models.setActive("m-1")
        val assistant = LocalAssistantImpl(app, models, memories, HttpLlmClient(), PermissionBroker(), VaultBroker())
        var asked: ToolAsk? = null
        val out = assistant.ask("alarm_set {\"time\":\"7:05\",\"label\":\"赶车\"}", emptyList(), StopFlag(),
            { _, a -> asked = a; true }, { events += it })
        assertNotNull(asked)
        assertEquals(AlarmClock.ACTION_SET_ALARM, shadowOf(app).nextStartedActivity.action)
        assertTrue(out is AgentOutcome.Done)
    }

    @Test
    fun confirmToolRunsWhenAllowed() {
        val pin = PinNote()
        var asked: ToolAsk? = null
        val out = ask("pin_note {\"text\":\"买牛奶\"}", extra = listOf(pin), confirm = { _, a -> asked = a; true })
        assertEquals("钉一条便签", asked?.title)
        assertEquals("买牛奶", pin.pinned)
        assertTrue((out as AgentOutcome.Done).text.contains("钉好了：买牛奶"))
    }

    @Test
    fun confirmToolIsSkippedWhenDenied() {
        val pin = PinNote()
        val out = ask("pin_note {\"text\":\"买牛奶\"}", extra = listOf(pin), confirm = { _, _ -> false })
        assertNull(pin.pinned)
        assertTrue((out as AgentOutcome.Done).text.contains("用户没同意"))
        assertTrue(events.any { it is AgentEvent.Step && !it.step.ok })
    }

    @Test
    fun stopEndsARunningAnswer() {
        llm.stop()
        llm = LlmStandIn(chunkDelayMs = 100).start()
        val stop = StopFlag()
        val began = System.currentTimeMillis()
        val out = ask("讲个长故事".repeat(40), stop = stop, onEvent = { if (it is AgentEvent.Streaming) stop.request() })
        assertTrue(out is AgentOutcome.Stopped)
        assertTrue((out as AgentOutcome.Stopped).partialText!!.startsWith("收到"))
        // The whole stream would take over 3 s.
        assertTrue(System.currentTimeMillis() - began < 2_000)
    }

    @Test
    fun presetsGiveTheirThinkingLevels() {
        llm.stop()
        llm = LlmStandIn(models = MODEL_PRESETS.map { it.models.first() }).start()
        val keys = listOf("thinking", "reasoning_effort", "enable_thinking", "thinking_budget")
        val sent = MODEL_PRESETS.associate { p ->
            val out = ask("你好", def = model(name = p.models.first())) as AgentOutcome.Done
            // The stand-in thinks aloud when asked to; the loop keeps that reasoning.
            assertNotNull(out.fresh.last().reasoning)
            p.label to keys.mapNotNull { k -> llm.requests.last()[k]?.let { "$k=$it" } }
        }
        val on = "thinking={\"type\":\"enabled\"}"
        assertEquals(listOf(on, "reasoning_effort=\"max\""), sent["DeepSeek"])
        assertEquals(listOf(on, "reasoning_effort=\"max\""), sent["Kimi"])
        assertEquals(listOf(on, "reasoning_effort=\"max\""), sent["智谱"])
        assertEquals(listOf("enable_thinking=true", "thinking_budget=16384"), sent["通义"])
        assertEquals(listOf(on), sent["小米"])
    }

    @Test
    fun sameCallOverAndOverAbortsAsNoop() {
        // A model that keeps asking for the very same step.
        val stuck = object : LlmClient {
            override suspend fun chat(req: ChatRequest, apiKey: String, baseUrl: String) =
                ChatOutcome.Ok(null, listOf(ToolCall("c", "remember_local", "{\"text\": \"早睡\"}")), null)
        }
        val out = ask("记一下", client = stuck) as AgentOutcome.Aborted
        assertEquals(AbortReason.NOOP, out.reason)
        assertEquals(2, events.count { it is AgentEvent.Step })
    }

    @Test
    fun unreachableBaseUrlRetriesThenAborts() {
        val port = ServerSocket(0).use { it.localPort }
        val def = model(base = "http://127.0.0.1:$port/v1")
        val out = ask("你好", def = def) as AgentOutcome.Aborted
        assertEquals(AbortReason.FATAL_ERRORS, out.reason)
        assertEquals("连不出去", out.message)
        assertEquals(listOf(1, 2), events.filterIsInstance<AgentEvent.Retrying>().map { it.attempt })
        runBlocking {
            assertEquals(ProbeVerdict.Unknown("连不出去"), HttpLlmClient().probe(def))
            assertEquals(CatalogOutcome.Failed("连不出去"), HttpLlmClient().list("k", def.baseUrl))
        }
    }

    @Test
    fun badKeyAbortsAtOnce() {
        llm.stop()
        llm = LlmStandIn(apiKey = "sk-right").start()
        val def = model(key = "sk-wrong")
        val out = ask("你好", def = def) as AgentOutcome.Aborted
        assertEquals(AbortReason.FATAL_ERRORS, out.reason)
        assertEquals("Incorrect API key provided.", out.message)
        assertTrue(events.none { it is AgentEvent.Retrying })
        runBlocking {
            assertTrue(HttpLlmClient().probe(def) is ProbeVerdict.Unknown)
            assertTrue((HttpLlmClient().list("sk-wrong", def.baseUrl) as CatalogOutcome.Failed).reason.contains("401"))
        }
    }

    @Test
    fun malformedStreamRetriesThenAborts() {
        // A provider whose stream breaks off: a line that isn't JSON, then half a chunk, no [DONE].
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        broken.createContext("/") { ex ->
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.write("data: {oops\n\ndata: {\"choices\":[{\"delta\":{\"content\":\"半".toByteArray())
            ex.close()
        }
        broken.start()
        try {
            val out = ask("你好", def = model(base = "http://127.0.0.1:${broken.address.port}/v1")) as AgentOutcome.Aborted
            assertEquals(AbortReason.FATAL_ERRORS, out.reason)
            assertEquals("这一轮回话是空的", out.message)
            assertEquals(2, events.count { it is AgentEvent.Retrying })
        } finally {
            broken.stop(0)
        }
    }
}
