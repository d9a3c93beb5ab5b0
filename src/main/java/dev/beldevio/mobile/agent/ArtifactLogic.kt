/*
 * Pure helpers for locally written artifact files. They validate files_write arguments and encode
 * and parse the chat marker for a finished file. They also classify file names by extension for
 * preview, sharing and text handling, and cap read-back content and miss messages for the model.
 * The marker built by artifactBubble must stay parseable by artifactOf, so both depend on
 * ARTIFACT_MARK and the full-width bar separator.
 */
package dev.beldevio.mobile.agent

/** 单次写入的文件内容硬上限：20 万字；files_open 的回包也按这个数截断。 */
const val MAX_WRITE_CHARS = 200_000

/**
 * 校验一次 files_write 调用的参数。
 */
fun writeCheck(name: String?, content: String?): WriteCheck = when {
    // Checks run in order, so a missing name is reported before any content problem. Only Ok
    // carries a result: the name is trimmed and the content is passed through untouched.
    name.isNullOrBlank() -> WriteCheck.Bad(
        "没给文件名（name）。起一个带扩展名的名字，比如 page.html、notes.txt。",
    )
    content == null -> WriteCheck.Bad(
        "没给文件内容（content）。把完整的文件内容一次性给我，不要只给开头。",
    )
    content.isBlank() -> WriteCheck.Bad(
        "content 是空的：生成一个空文件没有意义。把要写进去的内容补齐再来。",
    )
    // The limit counts String.length, which is UTF-16 code units, so 200,001 chars fails here
    // regardless of the size on disk.
    content.length > MAX_WRITE_CHARS -> WriteCheck.Bad(
        "内容有 ${content.length} 字，超过单次 $MAX_WRITE_CHARS 字的上限。" +
            "拆成几个文件分别生成，或精简到上限以内；不要截一半硬写。",
    )
    else -> WriteCheck.Ok(name.trim(), content)
}

/** 成品信标前缀。 */
const val ARTIFACT_MARK = "成品｜"

/** 聊天里的成品信标：`成品｜<文件名>｜<字节数>`。 */
fun artifactBubble(artifact: LocalArtifact): String =
    "$ARTIFACT_MARK${artifact.name}｜${artifact.bytes}"

/**
 * [artifactBubble] 的逆运算：从助手气泡文本里认出成品。
 * 不是成品信标返回 null。
 */
fun artifactOf(text: String): LocalArtifact? {
    if (!text.startsWith(ARTIFACT_MARK)) return null
    val body = text.removePrefix(ARTIFACT_MARK)
    // Splitting at the last bar lets a file name contain bars. For example, body "a｜b.txt｜12"
    // yields name "a｜b.txt" and 12 bytes, while a cut of 0 would mean an empty name.
    val cut = body.lastIndexOf('｜')
    if (cut <= 0) return null
    val name = body.substring(0, cut)
    // A missing or non-numeric byte count rejects the whole marker instead of falling back to a
    // default.
    val bytes = body.substring(cut + 1).trim().toIntOrNull() ?: return null
    if (name.isBlank() || bytes < 0) return null
    return LocalArtifact(name, bytes)
}

/**
 * 给模型看的一行历史：之前生成过的本地成品，只露名字，不露内容。
 */
fun artifactHistoryLine(artifact: LocalArtifact): String =
    "（之前生成过文件「${artifact.name}」，存在本机产物区）"

/** html/htm 走 HTML 预览，其余一律按文本展示。 */
fun previewKindOf(name: String): PreviewKind =
    if (name.substringAfterLast('.', "").lowercase() in setOf("html", "htm")) PreviewKind.HTML
    else PreviewKind.TEXT

/** 按扩展名给出分享用的 MIME，认不出的当二进制。 */
fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "html", "htm" -> "text/html"
    "txt", "log" -> "text/plain"
    "md", "markdown" -> "text/markdown"
    "csv" -> "text/csv"
    "json" -> "application/json"
    "xml" -> "text/xml"
    "css" -> "text/css"
    "js" -> "text/javascript"
    else -> "application/octet-stream"
}

/**
 * 把盘上文件内容收成 files_open 回包：≤ 上限原样给，> 上限只取前 [MAX_WRITE_CHARS] 字并标记为截断。
 */
fun capArtifactRead(content: String): ReadSlice =
    if (content.length <= MAX_WRITE_CHARS) ReadSlice(content, false)
    else ReadSlice(content.substring(0, MAX_WRITE_CHARS), truncated = true)

/** 按扩展名判断是不是文本文件。 */
fun isTextArtifact(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in setOf(
    "html", "htm", "txt", "log", "md", "markdown", "csv", "json", "xml", "css", "js", "ts",
    "py", "kt", "java", "yml", "yaml", "ini", "conf", "sh", "bat", "sql",
)

/**
 * 改文件按名找不到时回给模型的一句话：产物区空着就明说没有，否则列出盘上实有的文件名。
 */
fun artifactMissLine(name: String, available: Collection<String>): String =
    if (available.isEmpty()) {
        "产物区里没有叫「$name」的文件，也没有别的。要生成新文件走 files_write，改的那只手不新建。"
    } else {
        "产物区里没有叫「$name」的文件。盘上实际有：" +
            available.sorted().joinToString("、") +
            "。拿盘上真名点名（可能带撞名序号）；用户要改的那份若不在这些里，照实说没有。"
    }
