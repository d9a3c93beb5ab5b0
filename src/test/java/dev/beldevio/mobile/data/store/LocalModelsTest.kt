package dev.beldevio.mobile.data.store

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.CardState
import dev.beldevio.mobile.agent.CatalogOutcome
import dev.beldevio.mobile.agent.CustomModelDef
import dev.beldevio.mobile.agent.ProbeVerdict
import dev.beldevio.mobile.agent.modelBlockerReason
import dev.beldevio.mobile.agent.modelCardStatus
import dev.beldevio.mobile.data.agent.HttpLlmClient
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import dev.beldevio.stubs.llm.LlmStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Model providers as the localModels screen keeps them: store, probe and catalog on one client. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalModelsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val llm = LlmStandIn().start()
    private val client = HttpLlmClient()
    private val models = run { AndroidKeyStoreStub.install(); CustomModelStoreImpl(app) }

    @After fun down() = llm.stop()

    private fun card(id: String) = CustomModelDef(id, "stand-in $id", llm.baseUrl, "sk-$id", "standin-tools")

    @Test
    fun testAndSaveProbesThenStores() = runBlocking {
        // As LocalModelViewModel.save: check, probe the card with its key, then upsert and patch.
        val def = card("save").let { it.copy(hasKey = it.apiKey.isNotBlank()) }
        assertNull(modelBlockerReason(def))
        val verdict = client.probe(def)
        assertEquals(ProbeVerdict.Supported(null), verdict)
        assertTrue(llm.requests.last().toString().contains("probe_ping"))
        models.upsert(def)
        models.patchProbe(def.id, true, (verdict as ProbeVerdict.Supported).note)

        val stored = models.watch().first().single { it.id == "save" }
        assertEquals("", stored.apiKey)
        assertEquals(CardState.RUNS, modelCardStatus(stored, probing = false).first)
        assertEquals("sk-save", models.withKey("save")?.apiKey)
    }

    @Test
    fun fetchesTheModelList() = runBlocking {
        assertEquals(CatalogOutcome.Ok(llm.models), client.list("sk-any", llm.baseUrl))
    }

    @Test
    fun setActivePicksTheCard() = runBlocking {
        models.upsert(card("a"))
        models.upsert(card("b"))
        models.setActive("b")
        assertEquals("b", models.activeId())
    }

    @Test
    fun deleteRemovesCardKeyAndActiveMark() = runBlocking {
        models.upsert(card("gone"))
        models.setActive("gone")
        models.remove("gone")
        assertTrue(models.watch().first().none { it.id == "gone" })
        assertNull(models.withKey("gone"))
        assertNull(models.activeId())
    }
}
