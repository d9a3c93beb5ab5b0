/*
 * Asks the release API for the latest release and turns it into an UpdateNotice: the release tag
 * and the download URL of its first .apk asset. The API answers in the GitHub releases shape
 * (tag_name, body, assets[].name / browser_download_url / size). Any failure — transport, non-2xx,
 * a body without a tag or an APK asset — reads as "no update", so the check never throws except
 * for cancellation.
 */
package dev.beldevio.mobile.data.update

import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.feature.update.UPDATE_API
import dev.beldevio.mobile.feature.update.UpdateNotice
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 查最新发布版本。[api] 缺省是 [UPDATE_API]，调试文件可以把它指到别处。
 */
class UpdateChecker(
    private val api: String = UPDATE_API,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {

    /** 最新版本的 tag + APK 下载地址；拿不到（网络 / 非 2xx / 没有 APK 资产）→ null。 */
    suspend fun latest(): UpdateNotice? = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(api)
            .header("Accept", "application/vnd.github+json")
            .get()
            .build()
        try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    FrameLog.note("查更新没成：HTTP ${resp.code}")
                    return@withContext null
                }
                parseRelease(resp.body?.string().orEmpty())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            FrameLog.note("查更新没成：${e.javaClass.simpleName}")
            null
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** 发布 JSON → notice；tag 为空或没有 .apk 资产时为 null。 */
        fun parseRelease(body: String): UpdateNotice? {
            val o = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
            val tag = (o["tag_name"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() } ?: return null
            // The first asset whose name ends in .apk is the one to install.
            val apk = (o["assets"] as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }
                .firstOrNull { (it["name"] as? JsonPrimitive)?.content?.endsWith(".apk", ignoreCase = true) == true }
                ?: return null
            val url = (apk["browser_download_url"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() } ?: return null
            return UpdateNotice(tag, url)
        }
    }
}
