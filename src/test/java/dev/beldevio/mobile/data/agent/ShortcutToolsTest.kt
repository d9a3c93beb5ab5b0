package dev.beldevio.mobile.data.agent

import android.app.Application
import android.content.Intent
import android.content.pm.ShortcutManager
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An artifact pinned to the home screen, and MainActivity handing the tapped shortcut to the browser. */
@RunWith(RobolectricTestRunner::class)
class ShortcutToolsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val kit = ToolKit(listOf(FilesWrite(app), ShortcutPin(app)))

    @Test
    fun pinnedArtifactOpensInTheBrowserFromMainActivity() {
        val shortcuts = app.getSystemService(ShortcutManager::class.java)!!
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true)
        kit.call("files_write", """{"name":"board.html","content":"<h1>看板</h1>"}""")
        val pin = kit.call("shortcut_pin", """{"name":"board.html"}""")
        assertTrue(pin.content, pin is ToolResult.Done)
        val tap = shortcuts.pinnedShortcuts.single().intent!!
        assertEquals("board.html", tap.getStringExtra("rb_shortcut_artifact"))

        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).create().get()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/html", view.type)
        assertTrue(activity.isFinishing)
    }
}
