/*
 * Stores artifact bytes as files directly inside one directory. Every incoming name goes through
 * `sanitize` first. `save` then picks an unused name through `uniqueFile`, while `fileOf` and
 * `overwrite` use the exact sanitized name and act only on files that already exist. Results come
 * back as `SavedArtifact` with the absolute path, final name and byte count.
 */
package dev.beldevio.mobile.data.store

import java.io.File
import kotlin.text.Regex

/**
 * 产物文件落地：写到 [dir] 目录，返回绝对路径与文件名。
 */
class ArtifactSaver(private val dir: File) {

    /** 把一个产物写成本地文件。同名冲突自动加 " (n)" 后缀，不覆盖。 */
    fun save(rawName: String, bytes: ByteArray): SavedArtifact {
        // The directory is created on first save. `exists` is checked first because `mkdirs` also
        // returns false when the directory is already there.
        if (!dir.exists() && !dir.mkdirs()) error("建不出本机产物目录：${dir.absolutePath}")
        val target = uniqueFile(sanitize(rawName))
        target.writeBytes(bytes)
        return SavedArtifact(path = target.absolutePath, name = target.name, bytes = bytes.size)
    }

    /**
     * 删本机产物文件。**只删 [dir] 目录内的文件**，防止越界删任意文件。
     * 文件不存在 / 不在 dir 内则不动，返回是否删成功。
     */
    fun delete(path: String): Boolean {
        val f = File(path)
        // The parent path is compared as text, so a file inside a subdirectory of `dir`, or given
        // by another spelling of the path, returns false.
        if (f.parentFile?.absolutePath != dir.absolutePath) return false
        // `isFile` comes first, so directories are never deleted and a missing file returns false.
        return f.isFile && f.delete()
    }

    /** [dir] 内已保存文件的文件名集合；目录不可读时为空集。 */
    fun savedNames(): Set<String> = dir.listFiles()?.filter { it.isFile }?.map { it.name }?.toSet() ?: emptySet()

    /**
     * [rawName]（sanitize 后）→ [dir] 里的文件；不存在 / 不在 dir 内返回 null。
     */
    fun fileOf(rawName: String): File? {
        // After `sanitize` the name has no slashes, so the file sits directly in `dir`; the
        // `takeIf` confirms it before the existence check.
        val f = File(dir, sanitize(rawName)).takeIf { it.parentFile?.absolutePath == dir.absolutePath }
        return f?.takeIf { it.isFile }
    }

    /**
     * 覆盖写：与 [save]（同名自动加 " (n)"）不同，这里按**准确文件名**覆盖已有文件。
     * 文件不存在返回 null。
     */
    fun overwrite(rawName: String, bytes: ByteArray): SavedArtifact? {
        val f = fileOf(rawName) ?: return null
        f.writeBytes(bytes)
        return SavedArtifact(path = f.absolutePath, name = f.name, bytes = bytes.size)
    }

    /**
     * For example, if `report.pdf` exists, this tries `report (1).pdf`, then `report (2).pdf`, and
     * so on. A name with no dot, such as `notes`, becomes `notes (1)`.
     */
    private fun uniqueFile(safeName: String): File {
        var f = File(dir, safeName)
        if (!f.exists()) return f
        val dot = safeName.lastIndexOf('.')
        val base = if (dot > 0) safeName.substring(0, dot) else safeName
        val ext = if (dot > 0) safeName.substring(dot) else ""
        var n = 1
        while (f.exists()) { f = File(dir, "$base ($n)$ext"); n++ }
        return f
    }

    companion object {
        /**
         * Matches backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
         * pipe and the control characters U+0000–U+001F.
         */
        private val ILLEGAL = Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]")

        /** 去掉文件名里的路径成分 / 非法字符，空则给默认名。 */
        fun sanitize(rawName: String): String {
            // Traced example: `C:\tmp\ .hidden. ` keeps ` .hidden. ` after the last separator,
            // trims to `.hidden.`, then loses its edge dots to become `hidden`. A name made only
            // of dots trims to empty and becomes `artifact`.
            val base = rawName.replace('\\', '/').substringAfterLast('/')
            val cleaned = ILLEGAL.replace(base, "_").trim().trimStart('.').trimEnd('.')
            return cleaned.ifBlank { "artifact" }
        }
    }
}
