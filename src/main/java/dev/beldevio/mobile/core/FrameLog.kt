/*
 * Builds a one-line summary of each inbound and outbound frame, then writes it to logcat and, when
 * a file is set, appends it with a timestamp. received, sent and note check enabled and then pass
 * a line to log. summarize parses the frame as JSON and reports type, seq, ackSeq and whether sig
 * is present. It adds either the plaintext msg or only the ciphertext length. Every step runs
 * inside runCatching, so logging never throws back into the caller.
 */
package dev.beldevio.mobile.core

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * **帧元数据旁路**：入站 / 出站各一条：**type / seq / ackSeq +（明文时）payload.msg 前 N 字 / 加密时只记
 * 密文长度** —— 密文/密钥永不入日志。逐条打印（不按 type 白名单）。
 */
object FrameLog {
    private const val TAG = "RdFrame"
    private const val MAX_BODY = 600
    /**
     * Lenient parsing that ignores unknown keys lets a summary be built from any envelope shape.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** 总开关；关闭时什么都不记。 */
    @Volatile var enabled = false

    /** file 水槽：设置后每行加时戳追加到该文件。 */
    @Volatile var file: File? = null
    private val fileLock = Any()

    /** 入站一帧原文。 */
    fun received(raw: String) { if (enabled) log("i", "<< ${summarize(raw)}") }

    /** 出站一帧原文。 */
    fun sent(raw: String) { if (enabled) log("i", ">> ${summarize(raw)}") }

    /** 一般事实旁注（-- 开头），按 warn 级别记。 */
    fun note(why: String) { if (enabled) log("w", "-- $why") }

    /** 打一行 —— 进 logcat，并在设了 file 时加时戳追加落盘。 */
    private fun log(level: String, msg: String) {
        // Caught separately so that a failing logcat call neither skips the file write nor reaches
        // the caller.
        runCatching { if (level == "w") Log.w(TAG, msg) else Log.i(TAG, msg) }
        runCatching {
            val f = file ?: return@runCatching
            // A new SimpleDateFormat is made on each call because the class is not thread-safe.
            // Only the time of day is recorded.
            val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
            val line = "$ts $level $msg\n"
            // The lock serializes appends, so lines from concurrent callers never interleave
            // within the file.
            synchronized(fileLock) { f.appendText(line) }
        }
    }

    private fun summarize(raw: String): String = runCatching {
        val el = json.parseToJsonElement(raw)
        // Valid JSON that is not an object, such as an array or a number, is logged as raw text
        // capped at MAX_BODY characters.
        val obj = el as? JsonObject ?: return@runCatching "非信封文本 ${raw.take(MAX_BODY)}"
        val type = (obj["type"] as? JsonPrimitive)?.content ?: "?"
        val seq = (obj["seq"] as? JsonPrimitive)?.content ?: "?"
        val ackSeq = (obj["ackSeq"] as? JsonPrimitive)?.content ?: "0"
        // A frame counts as encrypted only when the primitive's content is exactly "true"; any
        // other value is summarized as plaintext.
        val encrypted = (obj["encrypted"] as? JsonPrimitive)?.content == "true"
        val payload = obj["payload"] as? JsonObject
        val body = if (encrypted) {
            // 密文只认长度不认内容——日志里永远不见密文
            val ct = (payload?.get("enc") as? JsonObject)
                ?.get("ciphertext")?.let { (it as? JsonPrimitive)?.content }
            "enc=${ct?.length ?: 0}B(密文不打印)"
        } else {
            // toString keeps the JSON quoting, so a string msg hi prints as "hi", and an object
            // prints as its full JSON text before truncation.
            val msg = payload?.get("msg")?.toString() ?: "null"
            "msg=${msg.take(MAX_BODY)}"   // toString 连引号带整串 JSON，识别字串/结构够用
        }
        // Only the presence of a signature is recorded, never its value.
        val sig = if (obj["sig"] != null) " sig=有" else ""
        "type=$type seq=$seq ackSeq=$ackSeq$sig $body"
    }.getOrElse { "摘要失败（${raw.length}B，按长度记录）" }
}
