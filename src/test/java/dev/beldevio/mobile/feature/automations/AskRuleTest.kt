package dev.beldevio.mobile.feature.automations

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.agent.AUTO_TOOL_NAMES
import dev.beldevio.mobile.agent.ActionKind
import dev.beldevio.mobile.agent.AutoEvent
import dev.beldevio.mobile.agent.CustomModelDef
import dev.beldevio.mobile.agent.Rule
import dev.beldevio.mobile.agent.TriggerKind
import dev.beldevio.mobile.agent.ruleAlarmId
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import dev.beldevio.stubs.llm.LlmStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ASK action runs the app's own assistant (the graph's), read-only, against the LLM stand-in. */
@RunWith(RobolectricTestRunner::class)
class AskRuleTest {
    private val app: BeldeVioApp = ApplicationProvider.getApplicationContext()
    private val llm = LlmStandIn().start()

    @After fun down() = llm.stop()

    @Test
    fun askRuleRunsTheAssistantReadOnlyAndPostsItsAnswer() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        AndroidKeyStoreStub.install()
        runBlocking {
            app.graph.models.upsert(CustomModelDef("m-1", "stand-in", llm.baseUrl, "sk-test", "standin-tools", hasKey = true))
            app.graph.models.setActive("m-1")
        }
        Rules.save(app, Rule(4, "快递", true, TriggerKind.NOTE, null, "com.tencent.mm", null, null, ActionKind.ASK, "几点送到", 0L, 0L, 0))

        Rules.onEvent(app, AutoEvent.NotePosted("com.tencent.mm", "微信", "顺丰", "快递到了", false))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val end = System.currentTimeMillis() + 10_000
        while (nm.getNotification(ruleAlarmId(4)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }

        val note = nm.getNotification(ruleAlarmId(4))!!.extras
        assertEquals("自动 · 快递", note.getString(Notification.EXTRA_TITLE))
        assertTrue(note.getString(Notification.EXTRA_TEXT)!!.startsWith("收到：这是一条自动规则（「快递」）"))
        val offered = (llm.requests.single()["tools"] as JsonArray)
            .map { ((it as JsonObject)["function"] as JsonObject)["name"]!!.jsonPrimitive.content }
        assertTrue(offered.toString(), offered.isNotEmpty() && AUTO_TOOL_NAMES.containsAll(offered))
    }
}
