/*
 * Reads an optional debug JSON file into RdDebugConfig and falls back to defaults at every step
 * instead of throwing. load checks that the file exists, parses it leniently into a JsonObject,
 * and keeps the pairing code only when it has the required prefix. The two flags go through a
 * tolerant boolean helper that falls back to a per-key default.
 */
package dev.beldevio.mobile

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * 从 JSON 文件读取的调试配置：配对码、demo 开关、帧日志开关。
 *
 * 配对码仅接受以 `rbpair:` 开头的值，否则视为无。
 *
 * json:
 * ```
 * { "pairingCode": "rbpair:...", "demo": true, "frameLog": true,
 *   "cloudBase": "http://127.0.0.1:8790/api/v1", "updateApi": "http://127.0.0.1:8791/releases/latest" }
 * ```
 */
data class RdDebugConfig(
    val demo: Boolean = false,
    val pairingCode: String? = null,
    val frameLog: Boolean = true,
    /** web 工具的引擎与网页改走这个 scheme://host:port（本机替身），缺省不改。 */ val webBase: String? = null,
    /** 云端账号服务地址（替代 CLOUD_BASE）与发布信息地址（替代 UPDATE_API）；缺省不改。 */
    val cloudBase: String? = null, val updateApi: String? = null,
) {
    companion object {
        private const val KEY_CODE = "pairingCode"
        private const val KEY_DEMO = "demo"
        private const val KEY_FRAME_LOG = "frameLog"

        /** 宽松解析：忽略未知键、接受非严格 JSON。 */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** 从文件读；不存在 / 非法 / 非对象 → 默认配置。 */
        fun load(file: File): RdDebugConfig {
            if (!file.isFile) return RdDebugConfig()
            // A read or parse exception and a top-level array or primitive all end in the default
            // config. For example, a file containing [1] gives RdDebugConfig().
            val obj = runCatching { json.parseToJsonElement(file.readText()) as? JsonObject }.getOrNull()
                ?: return RdDebugConfig()
            val c = obj[KEY_CODE] as? JsonPrimitive
            // A non-string primitive also passes through content. For example, the number 42
            // becomes "42", fails the prefix check and leaves pairingCode null.
            val code = c?.contentOrNullSafe()?.takeIf { it.startsWith("rbpair:") }
            return RdDebugConfig(
                demo = obj.bool(KEY_DEMO, default = false),
                pairingCode = code,
                // frameLog 缺省 true
                frameLog = obj.bool(KEY_FRAME_LOG, default = true),
                webBase = (obj["webBase"] as? JsonPrimitive)?.contentOrNullSafe()?.takeIf { it.startsWith("http") },
                cloudBase = (obj["cloudBase"] as? JsonPrimitive)?.contentOrNullSafe(), updateApi = (obj["updateApi"] as? JsonPrimitive)?.contentOrNullSafe(),
            )
        }

        /** boolean / "true"/"false" 字符串 / 缺失 → 安全取值（按 primitive 内容类型分别 try，不靠异常）。 */
        private fun JsonObject.bool(key: String, default: Boolean): Boolean {
            val p = this[key] as? JsonPrimitive ?: return default
            p.booleanOrNull?.let { return it }              // JSON true/false 字面量
            // Worked example: the string " True " is trimmed and lowercased to "true" and gives
            // true. "yes" makes toBooleanStrictOrNull return null, so the per-key default is used.
            return p.contentOrNullSafe()?.trim()?.lowercase()?.toBooleanStrictOrNull() ?: default
        }

        /** content 取值，JSON null → null，而非字符串 "null"。 */
        private fun JsonPrimitive.contentOrNullSafe(): String? =
            if (this is JsonNull) null else content
    }
}
