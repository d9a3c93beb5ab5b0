/*
 * The I/O half of the OpenAI-style chat API over OkHttp; ChatWire builds the bodies and reads the
 * replies, SseAccumulator assembles a streamed reply. One instance serves as the assistant's
 * LlmClient, as the ModelProbe (one FcProbe request, judged by probeFacts) and as the
 * ModelCatalog (GET {base}/models). Transport errors fold into Failed outcomes; cancellation is
 * passed on and also cancels the OkHttp call, so a stopped answer ends at once.
 */
package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.CatalogOutcome
import dev.beldevio.mobile.agent.ChatOutcome
import dev.beldevio.mobile.agent.ChatRequest
import dev.beldevio.mobile.agent.CustomModelDef
import dev.beldevio.mobile.agent.FailKind
import dev.beldevio.mobile.agent.FcProbe
import dev.beldevio.mobile.agent.LlmClient
import dev.beldevio.mobile.agent.ProbeVerdict
import dev.beldevio.mobile.agent.StreamDelta
import dev.beldevio.mobile.agent.briefError
import dev.beldevio.mobile.agent.probeFacts
import dev.beldevio.mobile.domain.repo.ModelCatalog
import dev.beldevio.mobile.domain.repo.ModelProbe
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** 探活请求的输出上限：只要它调一次工具。 */
private const val PROBE_MAX_TOKENS = 512

/**
 * OpenAI 兼容接口的 OkHttp 客户端：对话、流式对话（SSE）、探活、拉型号表。
 */
class HttpLlmClient(
    private val http: OkHttpClient = defaultClient(),
) : LlmClient, ModelProbe, ModelCatalog {

    override suspend fun chat(req: ChatRequest, apiKey: String, baseUrl: String): ChatOutcome {
        val url = endpointOf(baseUrl)
        if (url.isEmpty()) return ChatOutcome.Failed(FailKind.FATAL, "服务地址没填")
        return try {
            val call = http.newCall(post(url, apiKey, requestBody(req), "application/json"))
            call.cancelWith {
                withContext(Dispatchers.IO) {
                    call.execute().use { r ->
                        val body = r.body?.string().orEmpty()
                        if (r.isSuccessful) parseCompletion(body) else parseFailure(r.code, body)
                    }
                }
            }
        } catch (e: Throwable) {
            failed(e)
        }
    }

    /** 流式对话：按行喂给 [SseAccumulator]，片段在调用方的协程里回调 [onDelta]。 */
    override suspend fun chatStream(
        req: ChatRequest,
        apiKey: String,
        baseUrl: String,
        onDelta: suspend (StreamDelta) -> Unit,
    ): ChatOutcome {
        val url = endpointOf(baseUrl)
        if (url.isEmpty()) return ChatOutcome.Failed(FailKind.FATAL, "服务地址没填")
        return try {
            val call = http.newCall(post(url, apiKey, requestBody(req, stream = true), "text/event-stream"))
            call.cancelWith {
                val r = withContext(Dispatchers.IO) { call.execute() }
                r.use { readReply(it, onDelta) }
            }
        } catch (e: Throwable) {
            failed(e)
        }
    }

    override suspend fun probe(def: CustomModelDef): ProbeVerdict {
        val (messages, tools) = FcProbe.request()
        val out = chat(ChatRequest(def.model, messages, tools, PROBE_MAX_TOKENS), def.apiKey, def.baseUrl)
        val (sawCalls, sawArgs, error) = probeFacts(out)
        return FcProbe.verdict(sawCalls, sawArgs, error)
    }

    override suspend fun list(apiKey: String, baseUrl: String): CatalogOutcome {
        val chatUrl = endpointOf(baseUrl)
        if (chatUrl.isEmpty()) return CatalogOutcome.Failed("服务地址没填。")
        // 型号表和 chat/completions 在同一层：{base}/models。
        val url = chatUrl.removeSuffix("/chat/completions") + "/models"
        val (code, body) = try {
            val req = Request.Builder().url(url).header("Accept", "application/json")
                .apply { if (apiKey.isNotBlank()) header("Authorization", "Bearer $apiKey") }
                .get().build()
            val call = http.newCall(req)
            call.cancelWith {
                withContext(Dispatchers.IO) { call.execute().use { it.code to it.body?.string().orEmpty() } }
            }
        } catch (e: Throwable) {
            return CatalogOutcome.Failed(failed(e).message)
        }
        if (code !in 200..299) return CatalogOutcome.Failed("型号表没拉到（HTTP $code）：${briefError(body)}")
        val ids = parseModelIds(body)
        return if (ids.isEmpty()) CatalogOutcome.Failed("这家没给出型号表，照文档把型号名手抄进来。")
               else CatalogOutcome.Ok(ids)
    }

    /**
     * 失败状态码按 [parseFailure] 分类；回的不是事件流（网关忽略了 stream）就按整段解析，
     * 再像默认实现那样把思考/正文各回调一次。
     */
    private suspend fun readReply(r: Response, onDelta: suspend (StreamDelta) -> Unit): ChatOutcome {
        val body = r.body ?: return ChatOutcome.Failed(FailKind.CORRECTABLE, "没有返回内容")
        if (!r.isSuccessful) return parseFailure(r.code, withContext(Dispatchers.IO) { body.string() })
        if (body.contentType()?.subtype?.contains("event-stream") != true) {
            val out = parseCompletion(withContext(Dispatchers.IO) { body.string() })
            if (out is ChatOutcome.Ok) {
                out.reasoning?.let { onDelta(StreamDelta.Thinking(it)) }
                out.text?.let { onDelta(StreamDelta.Answer(it)) }
            }
            return out
        }
        val acc = SseAccumulator()
        val source = body.source()
        while (true) {
            val line = withContext(Dispatchers.IO) { source.readUtf8Line() } ?: break
            for (d in acc.feed(line)) onDelta(d)
        }
        return acc.outcome()
    }

    private fun post(url: String, apiKey: String, body: JsonObject, accept: String): Request =
        Request.Builder()
            .url(url)
            .header("Accept", accept)
            .apply { if (apiKey.isNotBlank()) header("Authorization", "Bearer $apiKey") }
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

    /** 取消原样上抛；其余异常（含非法地址）按传输错误归类。 */
    private suspend fun failed(e: Throwable): ChatOutcome.Failed {
        if (e is CancellationException) throw e
        currentCoroutineContext().ensureActive()
        return parseTransportError(e)
    }

    companion object {
        /** 连接 15s；流式回话两段之间最多等 120s。 */
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }
}

/** [block] 运行期间协程一被取消就掐断这次调用，让阻塞在读包上的线程立刻醒来。 */
private suspend fun <T> Call.cancelWith(block: suspend () -> T): T = coroutineScope {
    val finished = AtomicBoolean(false)
    val guard = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            if (!finished.get()) this@cancelWith.cancel()
        }
    }
    try {
        block()
    } finally {
        finished.set(true)
        guard.cancel()
    }
}
