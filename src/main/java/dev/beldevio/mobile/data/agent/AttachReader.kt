/*
 * Reads a picked or shot uri into an Attachment on the IO dispatcher. Images are decoded, scaled
 * down so the longer side is at most ATTACH_IMAGE_MAX_SIDE, re-encoded as JPEG and carried as a
 * data URL; text files are decoded as UTF-8 and refused when they look binary or are blank. Every
 * failure comes back as AttachResult.Failed with its AttachFail kind instead of an exception.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import dev.beldevio.mobile.agent.ATTACH_DATA_URL_MAX_CHARS
import dev.beldevio.mobile.agent.ATTACH_IMAGE_JPEG_QUALITY
import dev.beldevio.mobile.agent.ATTACH_IMAGE_MAX_SIDE
import dev.beldevio.mobile.agent.AttachFail
import dev.beldevio.mobile.agent.AttachResult
import dev.beldevio.mobile.agent.Attachment
import dev.beldevio.mobile.agent.attachNameOf
import dev.beldevio.mobile.agent.looksBinary
import dev.beldevio.mobile.core.FrameLog
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把选中的 uri 读成一条附件：图片压成 JPEG data URL，文件读成 UTF-8 正文。 */
object AttachReader {

    /** 文本文件最多读这么多字节；正文送进模型前还会再按字数截一次。 */
    private const val TEXT_MAX_BYTES = 256 * 1024

    suspend fun readImage(context: Context, uri: Uri): AttachResult = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // 先只读尺寸，算出采样倍数，免得大图整张解进内存。
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // 流打不开算读不到；打开了却量不出尺寸，就不是一张图。
        val opened = runCatching {
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); true } ?: false
        }.getOrDefault(false)
        if (!opened) return@withContext AttachResult.Failed(AttachFail.Unreadable)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext AttachResult.Failed(AttachFail.NotImage)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= ATTACH_IMAGE_MAX_SIDE) sample *= 2
        val decoded = runCatching {
            resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        }.getOrNull() ?: return@withContext AttachResult.Failed(AttachFail.NotImage)
        // 采样只按 2 的幂缩，余下的再按比例缩到最长边不超过上限。
        val side = maxOf(decoded.width, decoded.height)
        val scaled = if (side > ATTACH_IMAGE_MAX_SIDE) {
            val k = ATTACH_IMAGE_MAX_SIDE.toFloat() / side
            Bitmap.createScaledBitmap(decoded, (decoded.width * k).toInt().coerceAtLeast(1), (decoded.height * k).toInt().coerceAtLeast(1), true)
        } else decoded
        val jpeg = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, ATTACH_IMAGE_JPEG_QUALITY, it) }.toByteArray()
        val dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)
        if (dataUrl.length > ATTACH_DATA_URL_MAX_CHARS) return@withContext AttachResult.Failed(AttachFail.TooBig)
        AttachResult.Ready(Attachment.Image(dataUrl, attachNameOf(nameOf(context, uri) ?: uri.lastPathSegment ?: "图片.jpg")))
    }

    suspend fun readText(context: Context, uri: Uri): AttachResult = withContext(Dispatchers.IO) {
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                while (out.size() < TEXT_MAX_BYTES) {
                    val n = input.read(buf, 0, minOf(buf.size, TEXT_MAX_BYTES - out.size()))
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        }.getOrNull() ?: return@withContext AttachResult.Failed(AttachFail.Unreadable)
        val text = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
        if (looksBinary(text.take(4096))) return@withContext AttachResult.Failed(AttachFail.NotText)
        if (text.isBlank()) return@withContext AttachResult.Failed(AttachFail.EmptyText)
        AttachResult.Ready(Attachment.TextFile(text, attachNameOf(nameOf(context, uri) ?: uri.lastPathSegment ?: "文件")))
    }

    /** 附件没读成时记一笔：哪一个 uri、哪一种原因。 */
    fun logFailure(uri: Uri, kind: AttachFail) {
        FrameLog.note("附件没读成：$kind $uri")
    }

    /** 提供方给的显示名；查不到为 null。 */
    private fun nameOf(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
        }
    }.getOrNull()
}
