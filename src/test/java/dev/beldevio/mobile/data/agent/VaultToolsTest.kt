package dev.beldevio.mobile.data.agent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.feature.vault.Vault
import dev.beldevio.stubs.documents.FolderTreeStub
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The user folder tools on a folder granted through the document provider (FolderTreeStub). */
@RunWith(RobolectricTestRunner::class)
class VaultToolsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: BeldeVioApp = ApplicationProvider.getApplicationContext()
    private val tree = DocumentsContract.buildTreeDocumentUri(FolderTreeStub.AUTHORITY, "vault:Docs").toString()

    @Before
    fun setUp() {
        val docs = tmp.newFolder("Docs")
        File(docs, "Reports").mkdir()
        File(docs, "notes.txt").writeText("周三开会")
        File(docs, "Reports/q3-report.txt").writeText("三季度营收 120 万")
        File(docs, "README").writeText("先读我")
        File(docs, "frost.log").writeText("霜冻预警")
        File(docs, "Reports/harvest.csv").writeText("x".repeat(3200))
        File(docs, "Reports/budget.xlsx").writeBytes(byteArrayOf(0x50, 0x4b, 3, 4))
        FolderTreeStub.register(tmp.root)
    }

    @Test
    fun grantedFolderIsListedReadAndSearched() {
        assertTrue(Vault.grant(app, tree) is Vault.Grant.Took)
        val kit = ToolKit(listOf(FilesList(app, app.graph.vault), FilesRead(app, app.graph.vault), FilesFind(app, app.graph.vault)))
        val list = kit.call("files_list")
        assertTrue(list.content, list is ToolResult.Done && "「Docs」这一层有 4 项" in list.content && "Reports/（目录" in list.content && "notes.txt（文本，12 字节）" in list.content)
        val read = kit.call("files_read", """{"path":"Reports/q3-report.txt"}""")
        assertTrue(read.content, read is ToolResult.Done && "三季度营收 120 万" in read.content)
        // No extension, and a .log the provider types as application/octet-stream: both are text.
        for ((path, body) in listOf("README" to "先读我", "frost.log" to "霜冻预警")) {
            val r = kit.call("files_read", """{"path":"$path"}""")
            assertTrue(r.content, r is ToolResult.Done && body in r.content)
        }
        val find = kit.call("files_find", """{"query":"REPORT"}""")
        assertTrue(find.content, find is ToolResult.Done && "Reports/q3-report.txt（文本，" in find.content)
        val csv = kit.call("files_list", """{"path":"Reports"}""")
        // An office file is typed application/vnd.openxmlformats-…: the "xml" inside does not make it text.
        assertTrue(csv.content, "harvest.csv（文本，3.1 KB）" in csv.content && "budget.xlsx（别的格式的文件，4 字节）" in csv.content)
        val miss = kit.call("files_find", """{"query":"cucumber"}""")
        assertTrue(miss.content, "翻了 2 个文件夹。" in miss.content && "名字带「cucumber」的一个都没找到。" in miss.content)
    }

    @Test
    fun filesOpenShowsThePickerAndMountsThePickedFolder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val kit = ToolKit(listOf(FilesOpen(app, app.graph.vault)))
        val opened = kit.call("files_open") {
            // AppRoot launches the system folder picker for the ask; the user picks Docs.
            val looper = shadowOf(Looper.getMainLooper())
            var asked = shadowOf(activity).nextStartedActivityForResult
            for (i in 0 until 300) {
                if (asked != null) break
                looper.idleFor(Duration.ofMillis(16))
                asked = shadowOf(activity).nextStartedActivityForResult
            }
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked!!.intent.action)
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.parse(tree)))
        }
        assertTrue(opened.content, opened is ToolResult.Done && "已经挂上「Docs」" in opened.content)
        assertEquals(tree, Vault.grantOrNull(app)?.uri)
    }
}
