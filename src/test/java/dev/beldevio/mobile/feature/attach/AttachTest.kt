package dev.beldevio.mobile.feature.attach

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.AttachFail
import dev.beldevio.mobile.agent.AttachResult
import dev.beldevio.mobile.agent.Attachment
import dev.beldevio.mobile.agent.attachModelText
import dev.beldevio.mobile.data.agent.AttachReader
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Attaching a picture or a file to a question: the reader, and the camera's output uri. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AttachTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    @Test
    fun aPictureBecomesAJpegDataUrl() {
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val r = runBlocking { AttachReader.readImage(app, file("photo.png", png)) }
        val img = (r as AttachResult.Ready).attachment as Attachment.Image
        assertTrue(img.dataUrl.startsWith("data:image/jpeg;base64,"))
        assertEquals("photo.png", img.name)
    }

    @Test
    fun aTextFileGoesToTheModelAndOthersAreRefused() {
        val r = runBlocking { AttachReader.readText(app, file("notes.md", "# 待办\n买菜".toByteArray())) }
        val att = (r as AttachResult.Ready).attachment
        assertEquals("请看这个文件。\n\n文件 notes.md：\n```\n# 待办\n买菜\n```", attachModelText("", att))
        val binary = runBlocking { AttachReader.readText(app, file("a.zip", ByteArray(64) { (it % 7).toByte() })) }
        assertEquals(AttachResult.Failed(AttachFail.NotText), binary)
        val empty = runBlocking { AttachReader.readText(app, file("blank.txt", " \n".toByteArray())) }
        assertEquals(AttachResult.Failed(AttachFail.EmptyText), empty)
        val gone = runBlocking { AttachReader.readImage(app, Uri.fromFile(File(app.cacheDir, "none.jpg"))) }
        assertEquals(AttachResult.Failed(AttachFail.Unreadable), gone)
    }

    @Test
    fun theCameraWritesIntoTheAttachCacheThroughTheFileProvider() {
        val uri = Attach.shotUri(app)!!
        assertEquals("dev.beldevio.mobile.files", uri.authority)
        assertTrue(File(app.cacheDir, "attach").listFiles()!!.any { it.name.endsWith(".jpg") })
    }
}
