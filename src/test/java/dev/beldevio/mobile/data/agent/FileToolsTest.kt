package dev.beldevio.mobile.data.agent

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.ArtifactNote
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.VaultBroker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's own artifact files, and the user folder tools before a folder is granted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileToolsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vault = VaultBroker()
    private val kit = ToolKit(listOf(FilesWrite(app), ArtifactRead(app), FilesEdit(app), FilesList(app, vault), FilesRead(app, vault)))

    @Test
    fun writeReadAndEditAnArtifact() {
        val wrote = kit.call("files_write", """{"name":"page.html","content":"<p>一</p>"}""")
        assertEquals(ArtifactNote("page.html", 10), (wrote as ToolResult.Done).artifact)
        // A second file of the same name is saved beside it, never over it.
        val again = kit.call("files_write", """{"name":"page.html","content":"x"}""") as ToolResult.Done
        assertTrue(again.content, "page (1).html" in again.content)
        val read = kit.call("artifact_read", """{"name":"page.html"}""")
        assertTrue(read.content, read is ToolResult.Done && "<p>一</p>" in read.content)
        val edit = kit.call("files_edit", """{"name":"page.html","content":"<p>二</p>"}""") as ToolResult.Done
        assertEquals(ArtifactNote("page.html", 10), edit.artifact)
        assertEquals("<p>二</p>", File(app.filesDir, "artifacts/page.html").readText())
        val miss = kit.call("files_edit", """{"name":"nope.html","content":"x"}""")
        assertTrue(miss.content, miss is ToolResult.Failed && File(app.filesDir, "artifacts/nope.html").exists().not())
    }

    @Test
    fun withoutAGrantTheFolderToolsAskAndStopAsWorded() {
        vault.answerNext(null)
        val list = kit.call("files_list", """{"path":"Reports"}""")
        assertTrue(list.content, list is ToolResult.Rejected && list.content.startsWith("还没拿到读文件的授权") && "用户想做的事：看 Reports。" in list.content)
        vault.answerNext(null)
        assertTrue(kit.call("files_read", """{"path":"a.txt"}""") is ToolResult.Rejected)
    }
}
