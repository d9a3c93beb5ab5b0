package dev.beldevio.mobile.data.update

import dev.beldevio.mobile.feature.update.UpdateNotice
import dev.beldevio.stubs.update.UpdateStub
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateDownloadTest {
    private val stub = UpdateStub(apkSize = 3 * 1024 * 1024 + 17, chunkDelayMs = 2)
    private val dir: File = Files.createTempDirectory("upd").toFile()

    @After fun close() {
        stub.close()
        dir.deleteRecursively()
    }

    @Test
    fun checkThenDownloadWithProgress() = runBlocking<Unit> {
        val notice = UpdateChecker(stub.api).latest()!!
        assertEquals(UpdateNotice("v0.2.0", "http://127.0.0.1:${stub.port}/download/BeldeVio-0.2.0.apk"), notice)

        val seen = mutableListOf<Pair<Long, Long>>()
        val r = UpdateDownloader().download(notice.url, File(dir, "update/a.apk")) { got, total -> seen += got to total }
        val file = (r as DownloadResult.Ok).file
        assertEquals(stub.apkSize.toLong(), file.length())
        assertEquals(stub.byteAt(stub.apkSize - 1), file.readBytes().last())
        // Progress climbs to the full size, each step against the announced total.
        assertTrue(seen.size > 2)
        assertTrue(seen.all { it.second == stub.apkSize.toLong() })
        assertEquals(stub.apkSize.toLong(), seen.last().first)
        assertEquals(seen.map { it.first }.sorted(), seen.map { it.first })
    }

    @Test
    fun cancelStopsTheDownloadAndLeavesNoFile() = runBlocking<Unit> {
        val dest = File(dir, "update/b.apk")
        val started = CompletableDeferred<Unit>()
        val job = async(Dispatchers.Default) {
            UpdateDownloader().download(stub.api.replace("releases/latest", "download/BeldeVio-0.2.0.apk"), dest) { got, _ ->
                if (got > 0) started.complete(Unit)
            }
        }
        started.await()
        job.cancelAndJoin()
        assertTrue(job.isCancelled)
        assertFalse(dest.exists())
        assertFalse(File(dest.path + ".part").exists())
    }

    @Test
    fun failuresReadAsNoUpdateOrFailed() = runBlocking<Unit> {
        assertNull(UpdateChecker("http://127.0.0.1:${stub.port}/nothing-here").latest())
        val r = UpdateDownloader().download("http://127.0.0.1:${stub.port}/download/other.apk", File(dir, "c.apk")) { _, _ -> }
        assertEquals("下载失败（HTTP 404），可以重试", (r as DownloadResult.Failed).reason)
        stub.close()
        assertNull(UpdateChecker(stub.api).latest())
    }
}
