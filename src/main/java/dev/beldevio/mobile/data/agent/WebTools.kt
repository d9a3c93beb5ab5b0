/*
 * Fetches web pages over one shared OkHttp client and turns every outcome into an HttpOut value
 * instead of throwing. exec bridges the callback API into a cancellable coroutine. It rejects
 * encoded or non-2xx responses and reads a capped body, while netReason maps network failures to
 * short Chinese messages. engine runs one search endpoint through exec, screens the page with
 * searchPageIssue, then parses hits and appends one status line to the shared sources list.
 * offlineReason separately reports whether the device has a usable network.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import dev.beldevio.mobile.RdDebugConfig
import dev.beldevio.mobile.agent.mergeHits
import dev.beldevio.mobile.agent.searchPageIssue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** 响应体最多读这么多字节。 */
private const val MAX_BODY_BYTES = 400_000

private const val BROWSER_UA =
  "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
    "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

/**
 * Accept ranks HTML and JSON above plain text, and Accept-Language ranks Chinese above English.
 */
internal val COMMON_HEADERS: Headers = Headers.Builder()
  .add("User-Agent", BROWSER_UA)
  .add(
    "Accept",
    "text/html,application/xhtml+xml,application/json;q=0.9,text/plain;q=0.8,*/*;q=0.5",
  )
  .add("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
  .build()

/**
 * Built on first use and shared by every exec call. The 15 s callTimeout bounds the whole
 * exchange, redirects included, while the 8 s and 10 s limits apply per connect and per read.
 */
private val client: OkHttpClient by lazy {
  OkHttpClient.Builder()
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .callTimeout(15, TimeUnit.SECONDS)
    .followRedirects(true)
    .retryOnConnectionFailure(true)
    .build()
}

/**
 * 最多读 [limit] 字节，读出错就当读完；charset 取不到时按 UTF-8。
 */
private fun readBodyCapped(response: Response, limit: Int): String {
  val body = response.body ?: return ""
  val stream = body.byteStream()
  val charset = runCatching { response.body?.contentType()?.charset(Charsets.UTF_8) }.getOrNull() ?: Charsets.UTF_8
  val out = ByteArrayOutputStream(32_768)
  val buffer = ByteArray(8_192)
  var total = 0
  // 读完再一次性解码，不用流式解码器
  while (total < limit) {
    // Each read asks only for what remains, so total never passes limit. With limit 400,000 and
    // 396,000 bytes already read, the last request is min(8,192, 4,000) = 4,000 bytes.
    val n = stream.runCatching { read(buffer, 0, minOf(buffer.size, limit - total)) }.getOrDefault(-1)
    if (n <= 0) break
    out.write(buffer, 0, n)
    total += n
  }
  // Decoding all bytes at once keeps a multibyte character from being split across buffers.
  // Malformed bytes become replacement characters instead of an exception.
  return out.toByteArray().toString(charset)
}

/**
 * 把 okhttp 的回调转成挂起调用；协程取消时顺带取消这次请求。
 * 出错不抛异常，而是放进 [HttpOut] 的 error 里。
 */
internal suspend fun exec(request: Request): HttpOut = suspendCancellableCoroutine { cont ->
  val call = client.newCall(request)
  // Cancelling the coroutine cancels the call, which then fails through onFailure. The isCancelled
  // checks in both callbacks keep a cancelled continuation from being resumed.
  cont.invokeOnCancellation { runCatching { call.cancel() } }
  call.enqueue(
    object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        if (cont.isCancelled) return
        cont.resume(
          HttpOut(
            code = 0,
            body = "",
            contentType = "",
            finalUrl = request.url.toString(),
            error = netReason(e),
          ),
        )
      }

      override fun onResponse(call: Call, response: Response) {
        val out =
          runCatching {
            // use closes the response on every branch, so the connection is released even when the
            // body is never read.
            response.use { resp ->
              // 带着解不开的 Content-Encoding 回来的内容不读，直接报出来。
              val enc = resp.header("Content-Encoding")?.lowercase()?.trim().orEmpty()
              when {
                // OkHttp removes the header for gzip it decoded itself, so any value left here is
                // one it did not decode. For example, br gives an error that keeps the status code
                // but no body.
                enc.isNotEmpty() && enc != "identity" ->
                  HttpOut(
                    code = resp.code,
                    body = "",
                    contentType = "",
                    finalUrl = resp.request.url.toString(),
                    error = "对方返回 $enc 压缩的内容，本机不收这种（只收能自己解开的 gzip）",
                  )
                // Non-2xx responses keep the status and content type but skip the body, so a 404
                // becomes error "HTTP 404".
                !resp.isSuccessful ->
                  HttpOut(
                    code = resp.code,
                    body = "",
                    contentType = resp.header("Content-Type") ?: "",
                    finalUrl = resp.request.url.toString(),
                    error = "HTTP ${resp.code}",
                  )
                else ->
                  HttpOut(
                    code = resp.code,
                    body = readBodyCapped(resp, MAX_BODY_BYTES),
                    contentType = resp.header("Content-Type") ?: "",
                    finalUrl = resp.request.url.toString(),
                    error = null,
                  )
              }
            }
          }.getOrElse { e ->
            HttpOut(code = 0, body = "", contentType = "", finalUrl = request.url.toString(), error = "读不回包：${e.javaClass.simpleName}")
          }
        // A failure while reading becomes code 0 with the exception's class name, the same shape
        // as onFailure.
        if (cont.isCancelled) return
        cont.resume(out)
      }
    },
  )
}

/**
 * 把网络异常翻成一句人话：区分超时、DNS、连不上、TLS 和中途断开。
 */
private fun netReason(e: Throwable): String {
  // Classification tests e itself. root, which is the cause when there is one, only supplies the
  // class name for the fallback text.
  val root = e.cause ?: e
  val cls = root.javaClass.simpleName
  return when {
    e is SocketTimeoutException -> "等太久，超时了"
    e is UnknownHostException -> "域名解析不出来（没网或者 DNS 不通）"
    e is ConnectException -> "连不上那个站点"
    e is SSLException -> "加密连接没建起来（证书或链路问题）"
    // Any remaining IOException whose message mentions "closed", in any letter case, counts as a
    // dropped connection.
    e is IOException && e.message?.contains("closed", ignoreCase = true) == true -> "连接被中途断掉"
    else -> "出不去（$cls）"
  }
}

/** 没网时返回原因；拿不到系统服务或网络可用时返回 null。 */
internal fun offlineReason(context: Context): String? {
  val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
  val net = cm.activeNetwork ?: return "这台手机现在没连上任何网络"
  val caps = cm.getNetworkCapabilities(net) ?: return "这台手机现在没连上任何网络"
  // A network that lacks the internet capability gets its own message, separate from having no
  // network at all.
  if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
    return "连上的这个网络出不了网"
  }
  return null
}

/** rd-debug.json 里的 webBase：设了就把引擎和网页的 scheme/host 换成它（本机替身）。 */
internal fun webBase(context: Context): String? =
  RdDebugConfig.load(File(context.getExternalFilesDir(null), "rd-debug.json")).webBase

/** 跑一个搜索引擎，把结果情况记进 [sources]。 */
internal suspend fun engine(spec: Endpoint, query: String, sources: MutableList<String>): EngineOut {
  val out = exec(spec.request)
  // A transport error and a page flagged by searchPageIssue both return no hits with the flag set
  // to true. Each path still leaves exactly one line in sources for this engine.
  if (out.error != null) {
    sources += "${spec.name}：${out.error}"
    return EngineOut(emptyList(), true)
  }
  searchPageIssue(query, out.body, out.code)?.let {
    sources += "${spec.name}：$it"
    return EngineOut(emptyList(), true)
  }
  val hits = mergeHits(emptyList(), spec.parse(out.body))
  // An empty parse still returns the flag as false, unlike the two failure paths.
  sources += if (hits.isEmpty()) "${spec.name}：没解析出结果（可能真的没有，也可能页面结构变了）" else "${spec.name}：${hits.size} 条"
  return EngineOut(hits, false)
}

private const val MAX_QUERY_CHARS = 160
