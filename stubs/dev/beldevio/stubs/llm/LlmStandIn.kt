/*
 * Stand-in for the LLM provider the local assistant talks to (an OpenAI-style chat API whose base
 * URL the user types on the localModels screen). Serves on loopback:
 *   GET  {base}/models            the model list
 *   POST {base}/chat/completions  plain JSON or, with "stream": true, server-sent events
 * It answers from what it is sent: when the last message is the user's and names tools from the
 * request's tool list, it calls them in the order named, each with the JSON object written after
 * its name (or {}); after tool results it reports them; otherwise it replies with what the user
 * said. A request that turns thinking on also gets a short reasoning_content. With a key set,
 * any other bearer key gets 401; an unknown model gets 404.
 */
package dev.beldevio.stubs.llm

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class LlmStandIn(
    private val port: Int = 0,
    /** Bearer key the server accepts; null accepts any. */
    private val apiKey: String? = null,
    /** Model ids served by /models and accepted by /chat/completions. */
    val models: List<String> = listOf("standin-chat", "standin-tools"),
    /** Pause between streamed chunks, so a client can stop mid-answer. */
    private val chunkDelayMs: Long = 0,
) {
    private lateinit var server: HttpServer
    private val ids = AtomicInteger()

    /** Every chat request body received, in order. */
    val requests = CopyOnWriteArrayList<JsonObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    fun start(): LlmStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "llm-standin").apply { isDaemon = true } }
        server.createContext("/") { ex -> try { route(ex) } finally { ex.close() } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        if (apiKey != null && ex.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            return sendJson(ex, 401, error("Incorrect API key provided.", "invalid_api_key"))
        }
        when {
            ex.requestMethod == "GET" && path.endsWith("/models") -> sendJson(ex, 200, buildJsonObject {
                put("object", "list")
                putJsonArray("data") { models.forEach { m -> add(buildJsonObject { put("id", m); put("object", "model") }) } }
            })
            ex.requestMethod == "POST" && path.endsWith("/chat/completions") -> chat(ex)
            else -> sendJson(ex, 404, error("Unknown path $path", "not_found"))
        }
    }

    private fun chat(ex: HttpExchange) {
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject }
            .getOrNull() ?: return sendJson(ex, 400, error("Body is not a JSON object.", "invalid_request_error"))
        requests += body
        val model = body.str("model").orEmpty()
        if (model !in models) return sendJson(ex, 404, error("The model `$model` does not exist.", "model_not_found"))
        val messages = (body["messages"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        val reply = answer(messages, toolNames(body))
        val reasoning = if (wantsThinking(body)) "用户这句是：${textOf(messages.lastOrNull { it.str("role") == "user" }).take(40)}" else null
        val promptTokens = messages.sumOf { textOf(it).length } / 2 + 1
        val id = "chatcmpl-${ids.incrementAndGet()}"
        val finish = if (reply.calls.isEmpty()) "stop" else "tool_calls"
        if (body["stream"]?.jsonPrimitive?.content == "true") {
            stream(ex, id, model, reply, reasoning, finish, promptTokens)
        } else {
            sendJson(ex, 200, buildJsonObject {
                put("id", id); put("object", "chat.completion"); put("model", model)
                putJsonArray("choices") {
                    add(buildJsonObject {
                        put("index", 0)
                        putJsonObject("message") {
                            put("role", "assistant")
                            put("content", reply.text?.let { JsonPrimitive(it) } ?: JsonNull)
                            reasoning?.let { put("reasoning_content", it) }
                            if (reply.calls.isNotEmpty()) put("tool_calls", JsonArray(reply.calls.mapIndexed { i, c -> c.wire(i, c.args) }))
                        }
                        put("finish_reason", finish)
                    })
                }
                putJsonObject("usage") { put("prompt_tokens", promptTokens); put("completion_tokens", 1) }
            })
        }
    }

    private class Call(val id: String, val name: String, val args: String) {
        fun wire(index: Int, args: String?) = buildJsonObject {
            put("index", index)
            put("id", id); put("type", "function")
            putJsonObject("function") { put("name", name); put("arguments", args ?: "") }
        }
    }

    private class Reply(val text: String?, val calls: List<Call>)

    /** Decides the reply from the conversation as sent. */
    private fun answer(messages: List<JsonObject>, tools: List<String>): Reply {
        val last = messages.lastOrNull() ?: return Reply("没有收到消息。", emptyList())
        if (last.str("role") == "tool") {
            val results = messages.takeLastWhile { it.str("role") == "tool" }
            return Reply(results.joinToString("\n") { "${it.str("name") ?: "工具"} 回报：${textOf(it)}" }, emptyList())
        }
        val said = textOf(last)
        // Tools named in the message, in the order they appear.
        val named = tools.mapNotNull { t -> Regex("\\b${Regex.escape(t)}\\b").find(said)?.let { it.range.first to t } }
            .sortedBy { it.first }
        if (last.str("role") == "user" && named.isNotEmpty()) {
            val calls = named.mapIndexed { i, (at, t) ->
                val end = named.getOrNull(i + 1)?.first ?: said.length
                Call("call_${ids.incrementAndGet()}", t, jsonAfter(said.substring(at + t.length, end)) ?: "{}")
            }
            return Reply(null, calls)
        }
        val images = (last["content"] as? JsonArray)?.count { (it as? JsonObject)?.str("type") == "image_url" } ?: 0
        return Reply("收到：$said" + if (images > 0) "（附图 $images 张）" else "", emptyList())
    }

    private fun stream(
        ex: HttpExchange, id: String, model: String, reply: Reply,
        reasoning: String?, finish: String, promptTokens: Int,
    ) {
        ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun chunk(delta: JsonObject, finishReason: String? = null) = buildJsonObject {
            put("id", id); put("object", "chat.completion.chunk"); put("model", model)
            putJsonArray("choices") {
                add(buildJsonObject {
                    put("index", 0); put("delta", delta)
                    put("finish_reason", finishReason?.let { JsonPrimitive(it) } ?: JsonNull)
                })
            }
        }
        val events = buildList {
            add(chunk(buildJsonObject { put("role", "assistant") }))
            reasoning?.chunked(8)?.forEach { add(chunk(buildJsonObject { put("reasoning_content", it) })) }
            reply.text?.chunked(8)?.forEach { add(chunk(buildJsonObject { put("content", it) })) }
            reply.calls.forEachIndexed { i, c ->
                // The name arrives first with empty arguments, then the arguments in pieces.
                add(chunk(buildJsonObject { put("tool_calls", buildJsonArray { add(c.wire(i, "")) }) }))
                c.args.chunked(6).forEach { piece ->
                    add(chunk(buildJsonObject {
                        put("tool_calls", buildJsonArray {
                            add(buildJsonObject { put("index", i); putJsonObject("function") { put("arguments", piece) } })
                        })
                    }))
                }
            }
            add(chunk(buildJsonObject {}, finish))
            add(buildJsonObject {
                put("id", id); put("object", "chat.completion.chunk"); putJsonArray("choices") {}
                putJsonObject("usage") { put("prompt_tokens", promptTokens); put("completion_tokens", 1) }
            })
        }
        try {
            for (e in events) {
                out.write("data: $e\n\n".toByteArray())
                out.flush()
                if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
            }
            out.write("data: [DONE]\n\n".toByteArray())
            out.flush()
        } catch (_: IOException) {
            // The client hung up (a stopped answer).
        }
    }

    private fun sendJson(ex: HttpExchange, code: Int, obj: JsonObject) {
        val bytes = obj.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(message: String, code: String) = buildJsonObject {
        putJsonObject("error") { put("message", message); put("type", "invalid_request_error"); put("code", code) }
    }

    private fun toolNames(body: JsonObject): List<String> =
        (body["tools"] as? JsonArray).orEmpty().mapNotNull { ((it as? JsonObject)?.get("function") as? JsonObject)?.str("name") }

    private fun wantsThinking(body: JsonObject): Boolean =
        (body["thinking"] as? JsonObject)?.str("type") == "enabled" || body["enable_thinking"]?.jsonPrimitive?.content == "true"

    /** The first balanced JSON object in [s], if it parses. */
    private fun jsonAfter(s: String): String? {
        val from = s.indexOf('{').takeIf { it >= 0 } ?: return null
        var depth = 0
        for (i in from until s.length) {
            if (s[i] == '{') depth++
            if (s[i] == '}' && --depth == 0) {
                val text = s.substring(from, i + 1)
                return text.takeIf { runCatching { Json.parseToJsonElement(text) as JsonObject }.isSuccess }
            }
        }
        return null
    }

    private fun textOf(msg: JsonObject?): String = when (val c = msg?.get("content")) {
        is JsonPrimitive -> if (c.isString) c.content else ""
        is JsonArray -> c.joinToString("") { (it as? JsonObject)?.str("text").orEmpty() }
        else -> ""
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
