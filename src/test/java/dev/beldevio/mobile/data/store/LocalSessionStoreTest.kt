package dev.beldevio.mobile.data.store

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SayRole
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Local assistant sessions, with the ids AppGraph gives the store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalSessionStoreTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun store() = LocalSessionStoreImpl(app, "__local_assistant__", "BeldeVio")
    private val round = listOf(SayBubble(SayRole.USER, "几点了", 1_000), SayBubble(SayRole.ASSISTANT, "三点", 2_000))

    @Test
    fun sessionIsKept() = runBlocking {
        store().create("s-kept", "新对话", 500)
        store().append("s-kept", round)
        val fresh = store()
        assertEquals(round, fresh.load("s-kept"))
        val head = fresh.heads().single { it.id == "s-kept" }
        assertEquals(2_000L, head.updatedAt)
        assertTrue(fresh.heads().any { it.id == "__local_assistant__" })
    }

    @Test
    fun sessionIsRenamed() = runBlocking {
        store().create("s-named", "新对话", 500)
        store().rename("s-named", "几点了")
        assertEquals("几点了", store().heads().single { it.id == "s-named" }.title)
    }

    @Test
    fun sessionIsDeletedButNotTheDefault() = runBlocking {
        store().create("s-drop", "新对话", 500)
        store().append("s-drop", round)
        store().drop("s-drop")
        store().drop("__local_assistant__")
        assertTrue(store().heads().none { it.id == "s-drop" })
        assertTrue(store().load("s-drop").isEmpty())
        assertTrue(store().heads().any { it.id == "__local_assistant__" })
    }
}
