package dev.beldevio.mobile.agent

import java.io.ByteArrayOutputStream

/**
 * 文件代理的纯逻辑：路径、排序、分类、文本判定、截断。
 */

/** 工具单次能摸到的范围。 */
internal const val MAX_DEPTH = 8
/**
 * listLines uses this as its default number of shown entries.
 */
internal const val MAX_LIST = 60
/**
 * findLines uses this as its default number of shown hits.
 */
internal const val FIND_MAX_HITS = 40
internal const val FIND_MAX_DIRS = 200     // files_find 单次最多翻多少个文件夹
internal const val FIND_QUERY_MAX = 60     // 搜什么该像一串「文件名里那几个字」，不给整段混话
internal const val MAX_READ_BYTES = 256 * 1024   // 读文件最多读这么多字节
internal const val MAX_READ_CHARS = 6000         // 给脑子的文字硬顶
/**
 * sniffOf uses this as its default cap.
 */
internal const val SNIFF_BYTES = 32 * 1024

internal const val DIR_MIME = "vnd.android.document/directory"

private const val TREE_SEGMENT = "tree/"

// ────────────────────────── SAF 路径 ──────────────────────────

/**
 * 从 content:// 树授权的 URI 字符串里拆出 authority 和 docId。**就是个字符串拆分，不校验**；
 * 不是 `tree/` 形状、docId 为空或带 `..` 的一律 null。
 */
fun treeOf(uriString: String): TreeRoot? {
    if (!uriString.startsWith("content://")) return null
    val rest = uriString.removePrefix("content://")
    val slash = rest.indexOf('/')
    // A slash at index 0 would mean an empty authority, so it is rejected the same way as a
    // missing slash.
    if (slash <= 0) return null
    val authority = rest.substring(0, slash)
    val tail = rest.substring(slash + 1)
    if (!tail.startsWith(TREE_SEGMENT)) return null       // 我们只认整棵树的授权，不认某个文件
    // Decoding runs before the ".." check, so an encoded "%2E%2E" is caught as well.
    val docId = percentDecode(tail.removePrefix(TREE_SEGMENT)).trim()
    if (docId.isEmpty() || docId.contains("..")) return null
    return TreeRoot(uriString, authority, docId)
}

/** docId 里的 `%XX`、UTF-8 多字节都解码；不成形的 `%` 序列原样保留。 */
internal fun percentDecode(raw: String): String {
    // Strings without '%' are returned untouched, skipping the byte buffer.
    if ('%' !in raw) return raw
    val out = ByteArrayOutputStream(raw.length)
    var i = 0
    while (i < raw.length) {
        val c = raw[i]
        // Two more characters must follow the '%'. A trailing "%4" fails this test and is written
        // out literally.
        if (c == '%' && i + 2 < raw.length) {
            val hi = Character.digit(raw[i + 1], 16)
            val lo = Character.digit(raw[i + 2], 16)
            if (hi >= 0 && lo >= 0) {
                // Bytes from escapes are collected first and decoded together at the end, so
                // "%E6%96%87" becomes one character. Any malformed sequence turns into U+FFFD at
                // the final decode.
                out.write((hi shl 4) or lo)
                i += 3
                continue
            }
        }
        // Unescaped non-ASCII characters are re-encoded to UTF-8 so they sit correctly among the
        // decoded bytes.
        if (c.code < 0x80) out.write(c.code) else out.write(c.toString().toByteArray(Charsets.UTF_8))
        i++
    }
    return out.toByteArray().toString(Charsets.UTF_8)
}

/** docId 取个好读的标签，给对话里提一句在读哪棵树。常见形状 `primary:Documents/Work`。 */
fun treeLabel(docId: String): String {
    // Example: "primary:Documents/Work" gives "Work". "primary:" leaves last empty, so the volume
    // "primary" maps to "手机存储".
    val id = docId.removePrefix("raw;").trimEnd(*charArrayOf('/'))
    val last = id.substringAfterLast('/').substringAfterLast(':').trim()
    if (last.isNotEmpty()) return last
    val vol = id.substringBefore('/').substringBefore(':').trim()
    // An unknown volume name is shown as it is; an empty one falls back to a generic label.
    return VOLUME_NAMES[vol.lowercase()] ?: (vol.ifEmpty { "已打开的文件夹" })
}

private val VOLUME_NAMES = mapOf(
    "primary" to "手机存储",
    "emulated" to "手机存储",
    "self" to "本机",
)

/**
 * files_list 收到的 path 规整成「相对已选文件夹」的名字段；不是能用的，整条给原因。
 *
 * 收（都是相对那一棵的）：空 → 根本身；直接是子项名（`Work`）；多级（`Work/2024`）；
 * `./` 前缀、`\` 分隔符会洗干净。
 *
 * 拒，并说清哪儿不对：
 *  - `..`：想爬出授权那一棵。
 *  - 电脑上的路径（带盘符）、以文件系统根名开头的绝对路径。
 *  - 含 `:` 的段：SAF 寻址的保留写法。
 *  - 太长、太深。
 */
fun normRel(raw: String?): RelPath {
    // Null and blank input both mean the root of the granted tree.
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return RelPath.Ok(emptyList())
    if (text.length > 300) {
        return RelPath.Bad("路径太长了（${text.length} 个字符）。一级一级来，先列一列当前这一层。")
    }
    // The regex catches "C:\x" and "C:/x" at the start; the ":\" test catches a drive path
    // anywhere in the string.
    if (text.matches(Regex("[A-Za-z]:[\\\\/].*")) || text.contains(":\\")) {
        return RelPath.Bad("「${text}」看着是电脑上的路径（带盘符）。这里只说这台手机，而且要说相对路径：先不带 path 叫一次 files_list，看看当前这一层有什么。")
    }
    // Empty and "." segments are dropped, so "./Work//2024/" gives ["Work","2024"], and "/" alone
    // becomes the root.
    val segments = text.replace('\\', '/')
        .split('/')
        .filter { it.isNotEmpty() && it != "." }
    if (segments.isEmpty()) return RelPath.Ok(emptyList())
    // The ".." check runs before the ':' check, so a path with both gets the ".." message.
    segments.firstOrNull { it == ".." }?.let {
        return RelPath.Bad("路径里有「..」：只能待在你授权打开的那个文件夹里面，走不出去。要看别的文件夹就重新选一个。")
    }
    segments.firstOrNull { it.contains(':') }?.let {
        return RelPath.Bad("「${it}」里带了「:」，这一格里不认（它是 SAF 寻址的保留写法）。")
    }
    // Only the first segment is compared, case-insensitively, so "Work/data" is still accepted.
    val first = segments.first().lowercase()
    if (first in FS_ROOT_NAMES) {
        return RelPath.Bad("「${text}」是文件系统的绝对路径。我拿到的只有你授权的那一棵，path 要相对它写：先不带 path 叫一次 files_list。")
    }
    // Depth is counted after cleaning, so dropped "." and empty segments do not count.
    if (segments.size > MAX_DEPTH) {
        return RelPath.Bad("路径太深了（${segments.size} 级，上限 $MAX_DEPTH 级），大概是把绝对路径整个写进来了。")
    }
    return RelPath.Ok(segments)
}

/**
 * 从这一层的名字表里挑指名的那一个：先按精确名，再按忽略大小写且唯一的。
 * 都对不上返回 null。
 */
fun pickByName(entries: List<FileEntry>, want: String): FileEntry? {
    val w = want.trim()
    if (w.isEmpty()) return null
    // An exact match wins even when other names differ only in case.
    entries.firstOrNull { it.name == w }?.let { return it }
    val ci = entries.filter { it.name.equals(w, ignoreCase = true) }
    // A case-insensitive match must be unique: asking for "work" when both "Work" and "WORK" exist
    // returns null.
    return ci.singleOrNull()
}

/** 授权的那一棵本身不是文件系统的根；出现这些名字说明脑子把绝对路径拼进 path 了。 */
private val FS_ROOT_NAMES = setOf("storage", "sdcard", "mnt", "emulated", "data", "system")

// ────────────────────────── 列表 / 排序 ──────────────────────────

/** 文件夹在前，各自按名字（忽略大小写）排。 */
fun sortEntries(entries: List<FileEntry>): List<FileEntry> =
    entries.sortedWith(compareByDescending<FileEntry> { it.isDir }.thenBy { it.name.lowercase() })

/** 一项按种类分：先看 MIME，再看扩展名。只说类别，不暴露 MIME。 */
fun fileKindOf(name: String, mime: String): FileKind {
    // MIME is checked first, so "a.txt" with "image/png" is IMAGE. A name without a dot gives "",
    // which is in TEXT_EXT, so an unknown MIME then yields TEXT.
    val m = mime.lowercase().trim()
    val ext = name.substringAfterLast('.', "").lowercase()
    return fileKindOfByMime(m)
        ?: fileKindOfByExt(ext)
        // MIME 和扩展名都没认出来就落 OTHER。
        ?: FileKind.OTHER
}

// MIME 分支：text/* 以及 json、xml、csv、yaml 一类算 TEXT；图片、音频、视频按前缀；
// 压缩一类算 ARCHIVE。
private fun fileKindOfByMime(m: String): FileKind? = when {
    m.startsWith("text/") -> FileKind.TEXT
    "json" in m || m.endsWith("xml") || m.endsWith("csv") || "yaml" in m -> FileKind.TEXT
    m.startsWith("image/") -> FileKind.IMAGE
    m.startsWith("audio/") -> FileKind.AUDIO
    m.startsWith("video/") -> FileKind.VIDEO
    "zip" in m || "compressed" in m || "tar" in m || "epub" in m -> FileKind.ARCHIVE
    else -> null
}

// 扩展名分支：各类常见扩展名的集合。不在集合里的由调用方落 OTHER。
private val TEXT_EXT = setOf(
    "", "txt", "md", "markdown", "log", "csv", "tsv", "json", "xml", "yaml", "yml", "toml",
    "ini", "conf", "cfg", "properties", "env", "html", "htm", "css", "js", "ts", "kt", "kts",
    "java", "gradle", "py", "c", "h", "cpp", "hpp", "cs", "go", "rs", "rb", "php",
    "sh", "bat", "sql", "swift", "lua", "srt", "vtt", "lrc", "tex", "rst", "org", "diff",
)
private val IMAGE_EXT = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif", "tiff", "ico")
private val AUDIO_EXT = setOf("mp3", "wav", "m4a", "aac", "flac", "ogg", "opus", "amr")
private val VIDEO_EXT = setOf("mp4", "mkv", "mov", "avi", "webm", "3gp")
private val ARCHIVE_EXT = setOf("zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz", "apk", "jar", "epub")

private fun fileKindOfByExt(ext: String): FileKind? = when {
    // The empty extension is listed here, so files without an extension count as text.
    ext in TEXT_EXT -> FileKind.TEXT
    ext in IMAGE_EXT -> FileKind.IMAGE
    ext in AUDIO_EXT -> FileKind.AUDIO
    ext in VIDEO_EXT -> FileKind.VIDEO
    ext in ARCHIVE_EXT -> FileKind.ARCHIVE
    else -> null
}

/** 种类对应的说明文字，附在条目后面。 */
fun kindNote(kind: FileKind): String = when (kind) {
    FileKind.TEXT -> "文本"
    FileKind.IMAGE -> "图片"
    FileKind.AUDIO -> "音频"
    FileKind.VIDEO -> "视频"
    FileKind.ARCHIVE -> "压缩包"
    FileKind.OTHER -> "别的格式的文件"
}

/**
 * Example: 1536 gives "1.5 KB", and a negative size reads as unknown.
 */
fun sizeNote(bytes: Long): String = when {
    bytes < 0 -> "大小不明"
    bytes < 1024 -> "$bytes 字节"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
}

/**
 * Folder lines carry no kind or size.
 */
fun entryLine(e: FileEntry): String =
    if (e.isDir) {
        "${e.name}/（目录，可以再进去看）"
    } else {
        "${e.name}（${kindNote(fileKindOf(e.name, e.mime))}，${sizeNote(e.size)}）"
    }

fun listLines(entries: List<FileEntry>, shown: Int = MAX_LIST): String {
    // shown is raised to at least 1. With 75 entries and the default 60, the extra line reports 15
    // more.
    if (entries.isEmpty()) return "（这一层是空的）"
    val head = entries.take(shown.coerceAtLeast(1))
    val body = head.joinToString("\n") { entryLine(it) }
    val rest = entries.size - head.size
    return if (rest > 0) "$body\n（还有 $rest 条没列出来：想看更细就把 path 说到下一层，或者问用户要找哪一类）" else body
}

/**
 * 找不到时给脑子的同级提示：这一层是空的，还是其实有别的名字（最多列 max 个）。
 */
fun siblingNote(names: List<String>, max: Int = 8): String = when {
    // Up to max names are joined in full; longer lists report the total count and the first max
    // names.
    names.isEmpty() -> "这一层里一个东西都没有。"
    names.size <= max -> "这一层里其实是：" + names.joinToString("、")
    else -> "这一层里有 ${names.size} 项，前几项是：" + names.take(max).joinToString("、")
}

// ────────────────────────── 找 ──────────────────────────

/** 搜词：要像一串文件名里那几个字，空的和太长的都不收。 */
fun findQuery(raw: String?): FindQuery {
    // Length is measured after trimming. The rejection message quotes only the first 20
    // characters.
    val q = raw?.trim().orEmpty()
    if (q.isEmpty()) {
        return FindQuery.Bad("没给要找的名字（query）。给文件名里那几个字，比如「简历」「report」；不知道找什么就先 files_list 看一眼。")
    }
    if (q.length > FIND_QUERY_MAX) {
        return FindQuery.Bad("「${q.take(20)}…」这一串太长了（${q.length} 字），不像文件名里的几个字。给短一点的那几个字，比如「简历」。")
    }
    return FindQuery.Ok(q)
}

/** 忽略大小写的子串匹配。 */
fun findMatch(name: String, key: String): Boolean = name.contains(key, ignoreCase = true)

/** 一条命中：相对路径；文件再带上种类和大小。 */
fun findHitLine(h: FindHit): String =
    if (h.entry.isDir) "${h.relPath}/（目录）"
    else "${h.relPath}（${kindNote(fileKindOf(h.entry.name, h.entry.mime))}，${sizeNote(h.entry.size)}）"

/**
 * An empty hit list yields an empty string, since head is empty and rest is 0.
 */
fun findLines(hits: List<FindHit>, shown: Int = FIND_MAX_HITS): String {
    val head = hits.take(shown.coerceAtLeast(1))
    val body = head.joinToString("\n") { findHitLine(it) }
    val rest = hits.size - head.size
    return if (rest > 0) "$body\n（还有 $rest 条命中没列出来：把 query 说得更准一点再搜一次）" else body
}

/**
 * 搜索范围的说明：翻过多少个文件夹、有几个打不开、是否到了上限没翻完。
 */
fun findScopeNote(dirsVisited: Int, capped: Boolean, blockedDirs: Int): String {
    // blockedDirs adds a clause only when positive; capped switches to the warning that results
    // may be incomplete.
    val scope = "翻了 $dirsVisited 个文件夹"
    val tail = if (blockedDirs > 0) "，其中 ${blockedDirs} 个文件夹打不开（里面的没搜到，不等于里面没有）" else ""
    return if (capped) "$scope$tail，到上限了没翻完：下面的结果可能不全，没找到也不代表真没有。把 path 说到更里面那一层再搜，或者把 query 说得更准。"
    else "$scope$tail。"
}

/**
 * 没找到时给脑子的后续引导：先核对名字或看一眼那一层，别拿名字相近的顶上，
 * 也别把「没搜到」说成「手机里没有」。
 */
fun findMissText(key: String): String =
    "名字带「$key」的一个都没找到。先确认用户说的名字对不对（让他报准那几个字），或者 files_list 看一眼那一层里到底有什么；**不要拿一个名字相近的顶上**，也不要把「没搜到」说成「手机里没有」。"

// ────────────────────────── 读 ──────────────────────────

/** 取头一截（最多 cap 字节），用来判断是不是二进制。 */
fun sniffOf(bytes: ByteArray, cap: Int = SNIFF_BYTES): ByteArray =
    if (bytes.size > cap) bytes.copyOf(cap) else bytes

fun looksBinary(head: ByteArray): Boolean {
    if (head.isEmpty()) return false
    // Any zero byte marks the data as binary without decoding.
    if (head.any { it == 0.toByte() }) return true
    // 按 UTF-8 解开，解不出的替换字符超过二十分之一就当二进制
    val s = head.toString(Charsets.UTF_8)
    if (s.isEmpty()) return false
    val bad = s.count { it == '\uFFFD' }
    // Binary means more than one character in twenty is U+FFFD: 51 in 1000 gives 1020 > 1000,
    // while 50 gives exactly 1000, which stays text.
    return bad * 20 > s.length
}

/** 字节按 UTF-8 解成字，换行统一折成 `\n`。 */
fun textOf(bytes: ByteArray): String =
    String(bytes, Charsets.UTF_8).removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')

/** 给脑子的话要有个硬顶；第二个值表示有没有被截。 */
fun clipText(text: String, max: Int = MAX_READ_CHARS): Pair<String, Boolean> =
    if (text.length <= max) text to false else text.take(max) to true

// ────────────────────────── 给脑子的句子 ──────────────────────────

fun needVaultText(why: String): String =
    "还没拿到读文件的授权：手机上会弹出系统的文件夹选择器，由用户亲手挑一个文件夹、再按一次「允许」。这一步我们替他按不了，也不能替他挑。$why\n" +
        "用户选完我会把结果说给他；要是他关了那个框什么也没选，就直接跟他说没读到，别去猜文件里写了什么。"

/**
 * The message frames the failure as a lost grant rather than an empty folder and points to
 * files_open.
 */
fun vaultGoneText(label: String): String =
    "之前授权的「$label」现在打不开了（用户撤销了、那个文件夹被删了、或者存储被卸载）。这不是里面没东西，是这条路断了。叫一次 files_open 让用户重新选一个。"
