/*
 * Streams an APK to a file with progress. The bytes go to a ".part" file beside the destination,
 * which is renamed into place only when the whole body has arrived, so a half-written file is never
 * taken for a finished download. A GitHub download URL that fails directly is tried once more
 * through the mirror prefix. Cancelling the coroutine cancels the HTTP call and rethrows
 * CancellationException; every other failure becomes DownloadResult.Failed.
 */
package dev.beldevio.mobile.data.update

import dev.beldevio.mobile.feature.update.mirrorUrl
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 后台下载安装包。进度回调 `(已收字节, 总字节)`；服务端没给长度时总字节为 0。
 */
class UpdateDownloader(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
) {

    suspend fun download(url: String, dest: File, onProgress: (Long, Long) -> Unit): DownloadResult {
        // 直连 GitHub 不通时再走一次镜像。
        val tries = if (url.startsWith("https://github.com/")) listOf(url, mirrorUrl(url)) else listOf(url)
        var last: DownloadResult = DownloadResult.Failed("下载失败")
        for (u in tries) {
            last = fetch(u, dest, onProgress)
            if (last is DownloadResult.Ok) break
        }
        return last
    }

    private suspend fun fetch(url: String, dest: File, onProgress: (Long, Long) -> Unit): DownloadResult =
        withContext(Dispatchers.IO) {
            dest.parentFile?.mkdirs()
            val part = File(dest.path + ".part")
            val call = http.newCall(Request.Builder().url(url).get().build())
            // Cancelling the coroutine cancels the call, which unblocks a read in progress.
            val hook = coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
            try {
                call.execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext DownloadResult.Failed("下载失败（HTTP ${resp.code}），可以重试")
                    val body = resp.body ?: return@withContext DownloadResult.Failed("下载失败：空响应，可以重试")
                    val total = body.contentLength().coerceAtLeast(0L)
                    var received = 0L
                    onProgress(0L, total)
                    body.byteStream().use { input ->
                        part.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                ensureActive()
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                received += n
                                onProgress(received, total)
                            }
                        }
                    }
                    if (total > 0 && received != total) {
                        part.delete()
                        return@withContext DownloadResult.Failed("下载不完整，可以重试")
                    }
                    dest.delete()
                    if (!part.renameTo(dest)) {
                        part.delete()
                        return@withContext DownloadResult.Failed("安装包存不下，可以重试")
                    }
                    DownloadResult.Ok(dest)
                }
            } catch (e: Throwable) {
                part.delete()
                // A read that failed because the job was cancelled is a cancellation, not a failure.
                ensureActive()
                if (e is CancellationException) throw e
                DownloadResult.Failed("下载失败：${e.javaClass.simpleName}，可以重试")
            } finally {
                hook?.dispose()
            }
        }
}
