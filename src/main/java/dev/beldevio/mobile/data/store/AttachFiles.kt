/*
 * Keeps uploaded attachment images as files under `root`, keyed by refs from `attachImageRef` and
 * located through `attachImagePathOf`. `save` decodes a base64 data URL, writes it and hands back
 * the ref. `readBytes` turns a ref back into bytes, and `delete`/`deleteSession` remove files.
 * Errors are caught and become null or no action.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import dev.beldevio.mobile.agent.attachImagePathOf
import dev.beldevio.mobile.agent.attachImageRef
import dev.beldevio.mobile.agent.isAttachImageRef
import java.io.File
import java.util.Base64

/**
 * 上传图片附件的本地文件管理：指针 [attachImageRef] ↔ [root] 下的文件。
 * 保存（[save]）、读盘（[readBytes]）、删除（[delete] / [deleteSession]）；
 * 异常一律吞掉，返回 null 或不动。
 */
class AttachFiles(private val root: File) {

    /** 持久化一张上传图片：写盘 + 返回指针 [attachImageRef]；失败 null。 */
    fun save(dataUrl: String?, sessionId: String, at: Long): String? = runCatching {
        // Input that is already a ref is skipped, so saving a ref again returns null instead of
        // rewriting the file.
        if (dataUrl == null || at <= 0 || isAttachImageRef(dataUrl)) return@runCatching null
        val ref = attachImageRef(sessionId, at)
        val rel = attachImagePathOf(ref) ?: return@runCatching null
        // Only the text after `base64,` is decoded. Without that marker the text is empty,
        // `decode64` returns null, and so does `save`.
        val bytes = decode64(dataUrl.substringAfter("base64,", "")) ?: return@runCatching null
        if (bytes.isEmpty()) return@runCatching null
        val f = File(root, rel)
        // The `mkdirs` result is ignored; if the directory is still missing, `writeBytes` throws
        // and `runCatching` turns that into null.
        f.parentFile?.mkdirs()
        f.writeBytes(bytes)
        ref
    }.getOrNull()

    /** 指针 → 读盘得原始字节；路径解不出 / 文件缺失 / 读失败 → null。 */
    fun readBytes(ref: String?): ByteArray? {
        val rel = attachImagePathOf(ref) ?: return null
        val f = File(root, rel)
        if (!f.isFile) return null
        return runCatching { f.readBytes() }.getOrNull()
    }

    /** 清掉这些图片的文件（路径解不出 → 跳过）。 */
    fun delete(refs: List<String>) {
        // Each deletion is wrapped separately, so one failure does not stop the rest of the list.
        for (r in refs) attachImagePathOf(r)?.let { rel -> runCatching { File(root, rel).delete() } }
    }

    /** 删掉该会话图片所在的整个目录。 */
    fun deleteSession(sessionId: String) {
        // A ref with `at` = 1 is built only to learn the session's path, and its part before the
        // last slash is taken as the directory.
        val rel = attachImagePathOf(attachImageRef(sessionId, 1)) ?: return
        val sessionDir = rel.substringBeforeLast('/')
        runCatching { File(root, sessionDir).deleteRecursively() }
    }

    private fun decode64(b64: String): ByteArray? =
        if (b64.isEmpty()) null else runCatching { Base64.getMimeDecoder().decode(b64) }.getOrNull()

    companion object {
        // `root` is the app's internal files directory, taken from the application context.
        fun of(context: Context): AttachFiles = AttachFiles(context.applicationContext.filesDir)
    }
}
