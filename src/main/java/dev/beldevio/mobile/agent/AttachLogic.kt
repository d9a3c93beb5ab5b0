/*
 * Turns an attachment into the strings that go with a user message: a marker line for the screen,
 * a fenced text body for the model, and image data URLs for vision input. Stored images are
 * referenced by prefixed relative paths. attachImageRef builds these refs, and attachImagePathOf
 * checks them and turns them back into paths. trimAttachImageRefs and attachRefsLost decide which
 * image files drop out of an account's history. Platform code reads and compresses the bytes
 * first, then calls these pure functions.
 */
package dev.beldevio.mobile.agent

/**
 * 附件的纯逻辑：截断、命名、标记、路径。
 *
 * 本文件不依赖 android，平台侧读字节、压图之后再交给这里。
 */

/** 塞进模型上下文的正文文本上限（字符）。超了在这儿截，尾部显式标注。 */
const val ATTACH_TEXT_MAX_CHARS = 8000

/**
 * 一段文本像不像二进制：U+FFFD 替换字符 + 除换行、回车、制表符外的控制字符，
 * 超过十分之一就算二进制。空串不算。
 */
fun looksBinary(sample: String): Boolean {
    if (sample.isEmpty()) return false
    var bad = 0
    for (c in sample) {
        // A U+FFFD means a byte that could not be decoded; tab, newline and carriage return are
        // normal text and are not counted.
        if (c == '\uFFFD' || (c.code < 0x20 && c != '\n' && c != '\r' && c != '\t')) bad++
    }
    // This is an integer test for "more than a tenth": 100 chars with 10 bad gives 100 > 100,
    // which is false; 11 bad gives true.
    return bad * 10 > sample.length
}

/** 失败原因的人话说明。 */
fun attachFailNote(kind: AttachFail): String = when (kind) {
    AttachFail.Unreadable -> "这个附件没读到（可能已被删掉或改地方了），重新选一个。"
    AttachFail.NotImage ->
        "选上的这张解不出像素（不是照片，或者是这台手机读不懂的格式），换一张再试。"
    AttachFail.NotText -> "这个文件不是纯文本（pdf、表格、压缩包这一类），这一版读不出正文。"
    AttachFail.EmptyText -> "这个文件是空的，带过去也只是让模型看一段空白。"
    AttachFail.TooBig -> "这张图编完太大，发出去会被服务方拒掉。换一张小一点的，或者截个图再带。"
}

/** 相机闸门：已有权限就拍，否则先问权限。 */
fun cameraGateOf(granted: Boolean): CameraGate =
    if (granted) CameraGate.Shoot else CameraGate.AskPermission

/** 相机权限被拒时的人话。 */
fun cameraDeniedNote(): String =
    "没给相机权限，这一颗拍不了。改从相册挑一张也一样能问；真想拍，得先在系统设置里允许使用相机。"

/** 图片 data URL 上限（字符），压图后仍超就劝退。 */
const val ATTACH_DATA_URL_MAX_CHARS = 4_000_000

/** 压图时的最长边（像素）。 */
const val ATTACH_IMAGE_MAX_SIDE = 1024

/** 压图时的 JPEG 质量。 */
const val ATTACH_IMAGE_JPEG_QUALITY = 80

/** 附图标记的前缀：用户话里一眼看得出有图跟着。 */
const val ATTACH_IMAGE_MARKER_PREFIX = "附图："

/** 附件在用户话末尾的标记行；没有附件时为 null。 */
fun attachMarkerOf(att: Attachment?): String? = when (att) {
    null -> null
    is Attachment.Image -> ATTACH_IMAGE_MARKER_PREFIX + att.name
    is Attachment.TextFile -> "附文件：" + att.name + "（正文随这一句一起发出）"
}

/** 屏幕上显示的用户话：正文后另起一行接附件标记；正文为空时只显示标记。 */
fun attachScreenLine(text: String, att: Attachment?): String {
    val marker = attachMarkerOf(att) ?: return text
    // With blank text only the marker shows, so a message that is just an attachment still shows
    // one line.
    return if (text.isBlank()) marker else "$text\n$marker"
}

/** 气泡内容：有图且正文末行是附图标记时，把标记行单独拆出来。 */
fun bubbleSayOf(text: String, image: String?): BubbleSay {
    if (image == null) return BubbleSay(text, null, null)
    val last = text.substringAfterLast('\n')
    return if (last.startsWith(ATTACH_IMAGE_MARKER_PREFIX)) {
        // Without a newline the whole text is the marker, and the "" fallback leaves the body
        // empty.
        BubbleSay(text.substringBeforeLast('\n', ""), image, last)
    } else {
        BubbleSay(text, image, null)
    }
}

/** 按原图宽高比把图塞进最大框，返回（宽，高）；任一尺寸不为正时返回 (0, 0)。 */
fun attachImageBox(imgW: Float, imgH: Float, maxW: Float, maxH: Float): Pair<Float, Float> {
    if (imgW <= 0f || imgH <= 0f || maxW <= 0f || maxH <= 0f) return 0f to 0f
    val ratio = imgW / imgH
    // The width is limited by the box width and by the width the box height allows. A 2000x1000
    // image in a 1024x1024 box has ratio 2, so width is min(1024, 2048) = 1024 and height is 512.
    val width = minOf(maxW, maxH * ratio)
    return width to width / ratio
}

/** 落盘图片的 display ref 前缀：库里只存这串小标记，图片字节放在文件里。 */
const val ATTACH_IMAGE_REF_PREFIX = "rbfile:"

/** 图片文件的相对路径（只做路径拼接，无 IO）。 */
fun attachImagePath(sessionId: String, at: Long): String = "attachments/$sessionId/$at.jpg"

/** 附图标记：前缀 + 带会话 id 和时间戳的相对路径。 */
fun attachImageRef(sessionId: String, at: Long): String = ATTACH_IMAGE_REF_PREFIX + attachImagePath(sessionId, at)

/** 这串是不是附图标记。 */
fun isAttachImageRef(ref: String?): Boolean = ref != null && ref.startsWith(ATTACH_IMAGE_REF_PREFIX)

/**
 * 标记 → 相对路径，格式不符回 null。
 * 拒绝绝对路径、反斜杠、NUL 以及空段、`.`、`..`，防止标记指到附件目录之外。
 */
fun attachImagePathOf(ref: String?): String? {
    if (ref == null || !ref.startsWith(ATTACH_IMAGE_REF_PREFIX)) return null
    val path = ref.removePrefix(ATTACH_IMAGE_REF_PREFIX)
    if (path.isEmpty() || path.startsWith("/") || '\\' in path || '\u0000' in path) return null
    // split keeps empty segments, so "a//b" or a trailing slash gives a blank segment and is
    // rejected.
    if (path.split('/').any { it.isBlank() || it == "." || it == ".." }) return null
    return path
}

/** 每个账号保留的附图张数。 */
const val ATTACH_IMAGES_PER_ACCOUNT = 40

/**
 * 只留最近的 [max] 个不同附图标记（从序列尾部往前数），其余附图标记在序列里置 null。
 * 返回（处理后的序列，要删文件的标记去重表）；没有要删的就原样返回序列。
 */
fun trimAttachImageRefs(refs: List<String?>, max: Int = 40): Pair<List<String?>, List<String>> {
    val keep = HashSet<String>()
    // Walking from the end lets the newest refs take the max slots; a repeat of a ref already kept
    // does not grow the set.
    for (r in refs.asReversed().asSequence().filter { isAttachImageRef(it) }) {
        if (keep.size >= max) break
        keep += r!!
    }
    val toDelete = refs.filterIsInstance<String>().filter { isAttachImageRef(it) && it !in keep }.distinct()
    if (toDelete.isEmpty()) return refs to emptyList()
    // Only image refs outside the keep set become null; other strings and nulls pass through, so
    // list positions stay aligned.
    return refs.map { if (isAttachImageRef(it) && it !in keep) null else it } to toDelete
}

/** [all] 里有、[kept] 里没有的附图标记（去重）。 */
fun attachRefsLost(all: List<String?>, kept: List<String>): List<String> {
    val keep = kept.asSequence().filter { isAttachImageRef(it) }.toHashSet()
    return all.filterIsInstance<String>().distinct().filter { isAttachImageRef(it) && it !in keep }
}

/** 存进账里的图：已是附图标记就原样用，否则换成保存后的标记；没有图时为 null。 */
fun imageForAccount(image: String?, savedRef: String?): String? =
    if (image == null) null
    else if (isAttachImageRef(image)) image
    else savedRef

/**
 * 送进模型的用户正文：附文件时把正文接在措辞后（用户没打字给个兜底开场），其它原样。
 * 图片不在这儿，图走 vision content 部件。
 */
fun attachModelText(text: String, att: Attachment?): String {
    val t = (att as? Attachment.TextFile) ?: return text
    val (body, clipped) = clampAttachText(t.content)
    val note = if (clipped) "（正文过长，只带前 $ATTACH_TEXT_MAX_CHARS 字）" else ""
    // A blank user text gets the default opening line, so the file body never arrives without a
    // lead.
    val lead = text.trim().ifEmpty { "请看这个文件。" }
    return "$lead\n\n文件 ${t.name}$note：\n```\n$body\n```"
}

/** 送进模型的图：附件是图时装成单元素列表。 */
fun attachImagesOf(att: Attachment?): List<String> = if (att is Attachment.Image) listOf(att.dataUrl) else emptyList()

/** 文本截断：返回（正文，是否截短）。trim 后按字数截。 */
fun clampAttachText(raw: String, maxChars: Int = ATTACH_TEXT_MAX_CHARS): Pair<String, Boolean> {
    val trimmed = raw.trim()
    if (trimmed.length <= maxChars) return trimmed to false
    return trimmed.take(maxChars) to true
}

/** 显示名：去掉路径只留最后一段，超 40 字尾截。 */
fun attachNameOf(raw: String): String {
    // Both separators are stripped, so either path style reduces to its last segment; a blank
    // result becomes the placeholder name.
    val base = raw.trim().substringAfterLast('/').substringAfterLast('\\').ifBlank { "未命名" }
    // A 50-char name becomes its first 37 chars plus "…".
    return if (base.length <= 40) base else base.take(37) + "…"
}

/** 远端会话不收图：拒绝时返回人话，否则 null。 */
fun attachRefusal(att: Attachment?, remote: Boolean): String? =
    if (remote && att is Attachment.Image) {
        "图片这一版只能带给手机助手，电脑上的会话收不到。点附件小卡上的叉撤掉它，这句话照旧发得出去。"
    } else null
