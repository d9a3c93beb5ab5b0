/*
 * Decides whether a configured model may run agent tasks and how its card is labelled. It also
 * holds the error-handling and size-limit helpers the agent loop uses. modelCardStatus reuses
 * modelBlockerReason with the blank-key test off. classifyStatus and retryBackoffMs together
 * decide whether and when a request is retried.
 */
package dev.beldevio.mobile.agent

const val MAX_TURNS = 60

/**
 * 「本机模型」门禁：返回新手能看懂的拦截原因，并附上去设置里查看的提示；返回 null 才能执行任务。
 *
 * keyChecked：是否要校验 Key 非空。
 */
fun modelBlocker(m: CustomModelDef?, keyChecked: Boolean = true): String? =
    modelBlockerReason(m, keyChecked)?.let { "$it。去 设置 › 本地模型 看一眼。" }

/**
 * 同一套门禁，但只给理由，不带"去 设置 › …"的尾巴。
 */
fun modelBlockerReason(m: CustomModelDef?, keyChecked: Boolean = true): String? =
    when {
        m == null -> "还没配模型，本机助手问不出话。先填一条自己的 Key"
        // Checks run top to bottom and only the first match is reported, so a card with an
        // unreadable key and a blank address reports only the key.
        m.keyUnreadable -> "那张卡上的 Key 在这台机器上解不开了（通常是搬过家或恢复过出厂），得重新贴一次"
        !m.hasKey -> "那张卡还没填 Key，本机助手叫不通"
        keyChecked && m.apiKey.isBlank() -> "那张卡上的 Key 现在是空的（存储那边没把它送回来），重新贴一次"
        m.baseUrl.isBlank() || m.model.isBlank() -> "那张卡缺服务地址或模型名，补全了才能叫通"
        // 探过活、确认接不了工具的卡跑不了任务；有非空的 supportNote 时用它作理由。
        m.supportsTasks == false ->
            "${m.supportNote?.takeIf { it.isNotBlank() } ?: "这张卡探过活：它不接受工具调用，跑不了本地任务"}。换一个，或改好后重存一次（存完会自动再验）"
        else -> null
    }

/**
 * 模型卡片的状态与着色（[CardStatus]）。
 *
 * 没被拦下的卡：[CustomModelDef.supportsTasks] 为 true →「能跑本地任务」配绿；否则（没验过）→ 中性。
 * 被拦下的卡按拦截原因给出具体状态，配警告。
 */
fun modelCardStatus(m: CustomModelDef, probing: Boolean): Pair<CardState, CardStatus> {
    if (probing) return CardState.PROBING to CardStatus.Neutral
    // Passing keyChecked = false keeps a blank apiKey from changing the card state; only the task
    // gate checks it.
    if (modelBlockerReason(m, keyChecked = false) == null) {
        // 没验过的卡给中性，不当作已验证。
        return if (m.supportsTasks == true) CardState.RUNS to CardStatus.Ok
               else CardState.UNVERIFIED to CardStatus.Neutral
    }
    // This order mirrors modelBlockerReason, so once the earlier cases fail, the only reason left
    // is supportsTasks == false.
    return when {
        m.keyUnreadable -> CardState.KEY_UNREADABLE
        !m.hasKey -> CardState.NO_KEY
        m.baseUrl.isBlank() || m.model.isBlank() -> CardState.MISSING_ADDRESS
        else -> CardState.CANNOT_RUN            // supportsTasks == false：说话行，跑不了任务
    } to CardStatus.Warn
}

/** 新卡 id："m-seed" 已被占用时依次加后缀 -2、-3…，顺延到不撞为止。 */
fun newModelId(existing: Collection<String>, seed: Long): String {
    var id = "m-$seed"
    var n = 2
    // With existing holding m-7 and m-7-2, seed 7 yields m-7-3.
    while (id in existing) id = "m-$seed-${n++}"
    return id
}

/** 按 HTTP 状态码把失败分成致命与可修正两类。 */
fun classifyStatus(code: Int, body: String): FailKind = when {
    code == 401 || code == 403 -> FailKind.FATAL
    code == 402 -> FailKind.FATAL
    // A 404 without "model" in its body falls through to the else branch and counts as
    // correctable.
    code == 404 && body.contains("model", ignoreCase = true) -> FailKind.FATAL
    code == 429 -> FailKind.CORRECTABLE
    code in 500 until 600 -> FailKind.CORRECTABLE
    else -> FailKind.CORRECTABLE
}

/** 重试退避：第 1、2、3、4 次起分别为 1、2、4、8s，封顶 8s。 */
fun retryBackoffMs(attempt: Int): Long =
    minOf(8000L, (1L shl (attempt - 1).coerceIn(0, 3)) * 1000L)

/** 把错误原文压成一行短句：优先取其中 "message" 字段，超过 [limit] 字截断。 */
fun briefError(raw: String, limit: Int = 300): String {
    val flat = Regex("\\s+").replace(raw, " ").trim()
    if (flat.isEmpty()) return "没有返回内容"
    // Captures the first quoted "message" value and allows backslash-escaped characters inside it,
    // but only escaped quotes are unescaped afterwards.
    val message = Regex("\"message\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(flat)?.groupValues?.getOrNull(1)
    val text = (message ?: flat).replace("\\\"", "\"").trim()
    return if (text.length > limit) text.take(limit) + "…" else text
}

/** 工具结果超长时保住头尾，中间省略并注明省略的字数。 */
fun clampToolResult(text: String, limit: Int = MAX_TOOL_RESULT_CHARS): String {
    if (text.length <= limit) return text
    val head = text.take(limit / 2)
    val tail = text.takeLast(limit / 4)
    // With limit 6000 and 10000 characters, the head keeps 3000 and the tail 1500, and the note
    // reports 5500 omitted.
    return "$head\n……（中间省略 ${text.length - head.length - tail.length} 字）……\n$tail"
}

const val MAX_FATAL_ERRORS = 3

const val MAX_GUIDANCE_ERRORS = 6

/** 输出 token 封顶。 */
const val MAX_OUTPUT_TOKENS = 16_384

/** 工具结果送模型前的字数上限。 */
const val MAX_TOOL_RESULT_CHARS = 6_000

const val SOFT_AT = 0.92

const val MAX_NOOP = 2

const val DEFAULT_CONTEXT_WINDOW = 32_000

/** 上下文压缩的触发比例与目标比例。 */
const val COMPACT_AT = 0.97

const val COMPACT_TARGET = 0.7
