/*
 * Builds OpenAI-style chat completion request JSON and turns raw response bodies, HTTP error
 * bodies and transport exceptions into ChatOutcome values, without doing any I/O. requestBody
 * serializes each ChatMsg through toWire. parseCompletion reads choices[0].message back with
 * readContent and readArgs. parseFailure and parseTransportError map errors onto FailKind.
 * endpointOf builds the request URL and parseModelIds reads a model list. Malformed input ends up
 * as a Failed outcome or an empty list.
 */
package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.ChatMsg
import dev.beldevio.mobile.agent.ChatOutcome
import dev.beldevio.mobile.agent.ChatRequest
import dev.beldevio.mobile.agent.FailKind
import dev.beldevio.mobile.agent.ToolCall
import dev.beldevio.mobile.agent.briefError
import dev.beldevio.mobile.agent.classifyStatus
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/*
 * OpenAI 兼容 `/chat/completions` 的纯函数半边：造请求 / 解响应 / 分类失败 / 端点拼装 / 列模型。
 * 这里没有 I/O。
 */

/** 由请求体拼 OpenAI chat 请求 JSON。[stream] 为真时打开流式（usage 走 `stream_options`）。 */
fun requestBody(req: ChatRequest, stream: Boolean = false): JsonObject = buildJsonObject {
    // The fixed fields are written first. The thinking entries that follow use put, so a thinking
    // key with an existing name such as max_tokens replaces the earlier value.
    put("model", req.model)
    put("messages", JsonArray(req.messages.map { it.toWire(req.echoReasoning) }))
    put("max_tokens", req.maxTokens)
    put("stream", stream)
    if (stream) putJsonObject("stream_options") { put("include_usage", true) }
    // 思考档参数原样并入请求体。
    req.thinking.forEach { (k, v) -> put(k, v) }
    // tool_choice is only added alongside tools. A null tools list leaves both keys out.
    req.tools?.let {
        put("tools", it)
        // 显式 auto：让模型自行决定要不要调工具。不带 tools 时省略。
        put("tool_choice", "auto")
    }
}

private fun ChatMsg.toWire(echoReasoning: Boolean): JsonObject = buildJsonObject {
    put("role", role)
    // Plain string content is kept whenever there are no images, so text-only messages keep the
    // simple shape.
    if (images.isEmpty()) {
        put("content", text)
    } else {
        // 多模态：content 改成 parts 数组——文本 part 挂文字，每张图一个 image_url part。
        val parts = buildList {
            // Blank text is skipped here, so an image-only message carries only image_url parts,
            // one per URL in list order.
            if (text.isNotBlank()) add(buildJsonObject { put("type", "text"); put("text", text) })
            for (u in images) add(buildJsonObject { put("type", "image_url"); putJsonObject("image_url") { put("url", u) } })
        }
        put("content", JsonArray(parts))
    }
    // 仅在要求回传推理且推理非空时写入，不空占字段。
    if (echoReasoning && !reasoning.isNullOrBlank()) put("reasoning_content", reasoning)
    // The tool_calls key is written only when the message has calls.
    if (calls.isNotEmpty()) {
        put("tool_calls", JsonArray(calls.map {
            buildJsonObject {
                put("id", it.id)
                put("type", "function")
                putJsonObject("function") {
                    put("name", it.name)
                    // arguments 是 JSON **字符串**（不是对象）。空白时兜成 {}。
                    put("arguments", it.argsJson.ifBlank { "{}" })
                }
            }
        }))
    }
    // tool_call_id and name are each written only when non-null.
    callId?.let { put("tool_call_id", it) }
    name?.let { put("name", it) }
}

/** 在基址后拼 chat/completions 端点：基址已以 /chat/completions 结尾则原样，否则补上（无路径则先补 /v1）。 */
fun endpointOf(baseUrl: String): String {
    val base = baseUrl.trim().trimEnd('/')
    if (base.isEmpty()) return ""
    if (base.endsWith("/chat/completions")) return base
    val dir = base.substringAfter("://", base).substringAfter('/', "")
    return if (dir.isEmpty()) "$base/v1/chat/completions" else "$base/chat/completions"
}

/** 解析端点返回的 `choices[0].message`。有 content 或 tool_calls 任一即为成功；都没有才记败。 */
fun parseCompletion(bodyText: String): ChatOutcome {
    // A JSON parse exception and a root that is not an object both become the same correctable
    // failure.
    val root = runCatching { Json.parseToJsonElement(bodyText) as? JsonObject }.getOrNull()
        ?: return ChatOutcome.Failed(FailKind.CORRECTABLE, "返回的不是能读的形状：${briefError(bodyText, 160)}")
    (root["error"] as? JsonObject)?.let {
        // A top-level error object wins even if choices are also present.
        return ChatOutcome.Failed(FailKind.CORRECTABLE, briefError(it.toString()))
    }
    val choices = root["choices"] as? JsonArray
        ?: return ChatOutcome.Failed(FailKind.CORRECTABLE, "返回里没有 choices：${briefError(bodyText, 160)}")
    // Only the first choice is read. Any other choices are ignored.
    val choice = choices.firstOrNull() as? JsonObject
        ?: return ChatOutcome.Failed(FailKind.CORRECTABLE, "choices 是空的")
    val message = choice["message"] as? JsonObject
        ?: return ChatOutcome.Failed(FailKind.CORRECTABLE, "这一条里没有 message（可能被截断了）")

    val text = readContent(message["content"])
    // Blank reasoning becomes null, so Ok never carries whitespace-only reasoning.
    val reasoning = readContent(message["reasoning_content"])?.ifBlank { null }
    // OpenAI 形状：tool_calls[].function.{name, arguments}，arguments 是 JSON 字符串。
    val calls = (message["tool_calls"] as? JsonArray)?.mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        // Entries without a function object, or with a blank name, are dropped. A missing id
        // becomes "".
        val fn = o["function"] as? JsonObject ?: return@mapNotNull null
        ToolCall(
            id = (o["id"] as? JsonPrimitive)?.contentOrNullSafe() ?: "",
            name = (fn["name"] as? JsonPrimitive)?.contentOrNullSafe() ?: "",
            argsJson = readArgs(fn["arguments"]),
        ).takeIf { it.name.isNotBlank() }
    }.orEmpty()

    // promptTokens is null when usage is absent or prompt_tokens is not an integer.
    val promptTokens = (root["usage"] as? JsonObject)?.get("prompt_tokens")?.jsonPrimitiveOrNull()?.intOrNull

    // Whitespace-only text with no calls counts as empty. A finish_reason such as "length" is
    // appended to the message.
    return if (text.isNullOrBlank() && calls.isEmpty()) {
        val reason = (choice["finish_reason"] as? JsonPrimitive)?.contentOrNullSafe()
        ChatOutcome.Failed(
            FailKind.CORRECTABLE,
            if (reason == null) "这轮回话是空的" else "这一轮回话是空的（$reason）",
        )
    } else {
        // Blank text is passed as null, so a calls-only reply has null text.
        ChatOutcome.Ok(text?.ifBlank { null }, calls, promptTokens, reasoning)
    }
}

/** HTTP 失败 → 按状态码分类 + 简短错误文本。 */
fun parseFailure(code: Int, bodyText: String): ChatOutcome.Failed =
    ChatOutcome.Failed(classifyStatus(code, bodyText), briefError(bodyText))

/** 传输层异常 → 分类（断网类一律别算"模型说了失败"）。 */
fun parseTransportError(e: Throwable): ChatOutcome.Failed {
    // Classification matches substrings of the class simple names rather than the exception types.
    val cls = e.javaClass.simpleName
    val inner = e.cause?.javaClass?.simpleName.orEmpty()
    val msg = e.message.orEmpty()
    // The offline check runs first, so a ConnectException matches "Connect" and is reported as
    // OFFLINE before the socket checks run.
    val offline = "UnknownHost" in cls || "Connect" in cls || "SSL" in cls ||
        (e is IOException && e.message?.contains("Failed to connect") == true)
    if (offline) return ChatOutcome.Failed(FailKind.OFFLINE, "连不出去")
    // The cause's class name is checked too, and message matches ignore case, so a wrapped
    // SocketTimeoutException still counts as an interrupted connection.
    if ("SocketException" in cls || "SocketTimeout" in cls || "SocketException" in inner ||
        "SocketTimeout" in inner || "EOF" in cls || "EOF" in inner ||
        msg.contains("reset", true) || msg.contains("abort", true) || msg.contains("timed out", true)
    ) return ChatOutcome.Failed(FailKind.CORRECTABLE, "连接中途被掐断，网可能抖了一下，稍后重试")
    // The fallback keeps the class name so unknown errors stay identifiable.
    return ChatOutcome.Failed(FailKind.CORRECTABLE, "${e.javaClass.simpleName}: ${e.message ?: "无详情"}")
}

/** OpenAI content 可能是纯串或 parts 数组；都压成一段文本，非文本 part 跳过。 */
fun readContent(el: JsonElement?): String? = when (el) {
    // Array parts are joined with no separator: text parts "a" and "b" give "ab". Parts without
    // text contribute nothing, and an all-blank result becomes null.
    null, is JsonNull -> null
    is JsonPrimitive -> el.contentOrNullSafe()
    is JsonArray -> el.joinToString("") { part -> (part as? JsonObject)?.get("text")?.jsonPrimitiveOrNull()?.content.orEmpty() }
        .takeIf { it.isNotBlank() }
    else -> null
}

/**
 * The result is never null. Absent, null or blank arguments all become "{}", matching what toWire
 * sends back.
 */
private fun readArgs(el: JsonElement?): String = when (el) {
    null, is JsonNull -> "{}"
    // 规定是串；供应商给成对象时就原样留作 JSON 文本。
    is JsonPrimitive -> el.contentOrNullSafe()?.ifBlank { "{}" } ?: "{}"
    else -> el.toString()
}

/**
 * On JsonNull, content would give the text "null", so it is mapped to a real null here.
 */
fun JsonPrimitive.contentOrNullSafe(): String? = if (this is JsonNull) null else content

/**
 * `GET /models` 解析：取 `data[].id` 列表。这里只管读形状，畸形返回空列表。
 * 去重保原序，空白丢掉。
 */
fun parseModelIds(bodyText: String): List<String> = runCatching {
    // These returns leave parseModelIds directly with an empty list.
    val root = Json.parseToJsonElement(bodyText) as? JsonObject ?: return emptyList()
    val data = root["data"] as? JsonArray ?: return emptyList()
    // Example: ids " a ", "a" and "" give ["a"]. Trimming runs before distinct, so padded
    // duplicates collapse.
    data.mapNotNull { (it as? JsonObject)?.get("id")?.jsonPrimitiveOrNull()?.contentOrNullSafe() }
        .map { it.trim() }.filter { it.isNotEmpty() }.distinct()
}.getOrElse { emptyList() } // 任何解析异常→空列表，不向外抛
/**
 * A safe cast is used because the library's jsonPrimitive accessor throws on a non-primitive
 * element.
 */
private fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive
