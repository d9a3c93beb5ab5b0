/*
 * Holds helpers shared by the agent and its tools: a fingerprint that treats calls with the same
 * name and arguments as one step, a summary of a probe chat outcome, a readable form of arguments,
 * small JSON-schema builders for tool parameters and lenient readers for argument values. The
 * readers return null or false rather than throw, so tools can check for missing values.
 */
@file:JvmName("ToolKitKt")

package dev.beldevio.mobile.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 这一步指纹：工具名 + 去空白参数。同名同参就算「这一步」。
 * 不看结果。
 */
fun noopFingerprint(call: ToolCall): String {
    // Parsing and then printing again makes the JSON compact, so `{ "a": 1 }` and `{"a":1}` give
    // the same key, e.g. "x|{\"a\":1}". Arguments that don't parse give an empty string, so every
    // unreadable call to one tool shares the key "name|".
    val canon = runCatching {
        Json.parseToJsonElement(call.argsJson.ifBlank { "{}" })
    }.getOrNull()?.toString().orEmpty()
    // Removing whitespace also changes string values, so "a b" and "ab" give the same key.
    return "${call.name}|${canon.replace(Regex("\\s+"), "")}"
}

/** 适配器结果摊平成三个标量：有没有调用、参数像不像 JSON 对象、失败信息。 */
fun probeFacts(outcome: ChatOutcome): Triple<Boolean, Boolean, String?> = when (outcome) {
    is ChatOutcome.Ok -> {
        // Prefers the call named probe_ping and otherwise uses the first call. An empty call list
        // gives false, false, null.
        val ping = outcome.calls.firstOrNull { it.name == "probe_ping" }
            ?: outcome.calls.firstOrNull()
        // The second flag only checks for a blank string or a leading "{", so it does not fully
        // parse the JSON.
        Triple(
            ping != null,
            ping != null && (ping.argsJson.isBlank() || ping.argsJson.trim().startsWith("{")),
            null,
        )
    }
    is ChatOutcome.Failed -> Triple(false, false, outcome.message)
}

/** JSON 参数 → 人话 k=v（不是 JSON——say 卡给人看）。解析失败就原样截断兜底。 */
fun readableArgs(raw: String): String = runCatching {
    (Json.parseToJsonElement(raw) as JsonObject).entries.joinToString("，") {
        "${it.key}=${(it.value as? JsonPrimitive)?.content ?: it.value}"
    }
}.getOrElse { raw.take(120) }

/* ── JSON schema 小帮手 ── */

fun stringProp(description: String) = buildJsonObject {
    // Each builder returns a schema object of the form {"type":…, "description":…} for one
    // parameter.
    put("type", "string"); put("description", description)
}

fun intProp(description: String) = buildJsonObject {
    put("type", "integer"); put("description", description)
}

fun boolProp(description: String) = buildJsonObject {
    put("type", "boolean"); put("description", description)
}

/** 取字符串参数；缺了、不是原始值或者是空白一律 null */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)
    ?.takeIf { it.content.isNotBlank() }
    ?.content

/**
 * Reads both 3 and "3", but "3.0" or "abc" give null.
 */
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.content?.toIntOrNull()

fun JsonObject.flag(key: String): Boolean {
    val p = this[key] as? JsonPrimitive ?: return false
    // Strings match case-insensitively after trimming. A non-string primitive counts only if it is
    // the literal true, so the number 1 or a missing key give false.
    return if (p.isString) p.content.trim().lowercase() in setOf("true", "1", "yes", "是")
    else p.content.toBooleanStrictOrNull() ?: false
}

/**
 * lenient 布尔：收 true/"on"/"开"/1 也收 false/"off"/"关"/0。
 * 认不出来返回 null。
 */
fun JsonObject.boolOpt(key: String): Boolean? {
    val p = this[key] as? JsonPrimitive ?: return null
    // Only strings take the word forms. A non-string value must be true or false, so the number 1
    // gives null.
    return if (p.isString) when (p.content.trim().lowercase()) {
        "true", "1", "on", "yes", "y", "开", "是", "打开" -> true
        "false", "0", "off", "no", "n", "关", "否", "关掉" -> false
        else -> null
    } else p.content.toBooleanStrictOrNull()
}

fun props(vararg pairs: Pair<String, JsonObject>) = buildJsonObject {
    // If a key appears twice, the later schema replaces the earlier one.
    pairs.forEach { (k, v) -> put(k, v) }
}
