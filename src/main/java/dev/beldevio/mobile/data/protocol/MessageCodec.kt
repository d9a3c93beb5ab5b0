/*
 * Converts protocol envelopes to and from JSON text. `encode` checks an outgoing envelope against
 * `PLAIN_ALLOWED` and `REQUIRES_SIGNATURE` before serializing it with `json`, and `buildPlain`
 * makes the unencrypted envelopes it receives. `decode` reads raw text field by field into a
 * `DecodedEnvelope`. It returns `Reject` on any failure, `Sealed` for encrypted frames (keeping
 * the `enc` fields and any signature) and `Plain` holding the inner `msg` element. `inner` then
 * turns such a `msg` element into a typed object.
 */
package dev.beldevio.mobile.data.protocol

import dev.beldevio.runner.contract.DeviceSignature
import dev.beldevio.runner.contract.Envelope
import dev.beldevio.runner.contract.Payload
import dev.beldevio.runner.contract.PLAIN_ALLOWED
import dev.beldevio.runner.contract.REQUIRES_SIGNATURE
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/** 宽容反序列化；encodeDefaults=false，默认值字段不写出 */
object MessageCodec {
    /**
     * Unknown keys are skipped so frames with extra fields still parse, and with `explicitNulls`
     * off, null properties are omitted on encode while absent nullable fields decode as null.
     */
    @OptIn(ExperimentalSerializationApi::class)
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    /** 基于 [json]，但 encodeDefaults = true，让 `encrypted` 等默认值字段也落到 wire。 */
    @OptIn(ExperimentalSerializationApi::class)
    val wireJson = Json(json) { encodeDefaults = true }

    /**
     * 发出前校验：未加密帧的 type 必须在 PLAIN_ALLOWED 中；
     * REQUIRES_SIGNATURE 中的 type 必须带设备签名。
     */
    fun encode(env: Envelope): String {
        // Encrypted frames skip the plain-type list, and the signature rule applies either way; a
        // failed check throws `IllegalStateException` via `error`, so nothing is serialized.
        if (!env.encrypted && env.type !in PLAIN_ALLOWED)
            error("${env.type} 不允许明文传输（必须走 payload.enc）")
        if (env.type in REQUIRES_SIGNATURE && env.sig == null)
            error("${env.type} 必须带设备签名才能发出（架构 §5）")
        // This uses `json`, not `wireJson`, so fields still at their default values are left out
        // of the output.
        return json.encodeToString(Envelope.serializer(), env)
    }

    /**
     * The version is fixed, `ts` is taken at build time and `encrypted` is false, so passing the
     * result to `encode` still needs `type` to be in `PLAIN_ALLOWED`.
     */
    fun buildPlain(
        type: String,
        seq: Long,
        msg: JsonElement,
        taskId: String? = null,
        sessionId: String? = null,
        ackSeq: Long? = null,
        sig: DeviceSignature? = null,
    ): Envelope = Envelope(
        v = "1.0.0",
        type = type,
        seq = seq,
        ackSeq = ackSeq,
        taskId = taskId,
        sessionId = sessionId,
        ts = System.currentTimeMillis(),
        payload = Payload(null, msg),
        encrypted = false,
        sig = sig,
    )

    /** 收一帧；JSON 解析失败或缺关键字段返回 Reject */
    fun decode(raw: String): DecodedEnvelope {
        // Both invalid JSON and valid JSON whose top level is not an object (where `jsonObject`
        // throws) end up here as `Reject`.
        val el = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrElse { return DecodedEnvelope.Reject("") }

        // These helpers give null when the key is missing, holds an object or array, or is JSON
        // null; `long` also gives null for text that is not an integer.
        fun str(k: String) = (el[k] as? JsonPrimitive)?.contentOrNull
        fun long(k: String) = (el[k] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
        fun bool(k: String) = (el[k] as? JsonPrimitive)?.booleanOrNull

        val type = str("type") ?: return DecodedEnvelope.Reject("缺 type")
        // 顶层 error 帧（带 code、无 payload）直接拒收
        if (type == "error" && str("code") != null && el["payload"] == null)
            return DecodedEnvelope.Reject("")
        val seq = long("seq") ?: return DecodedEnvelope.Reject("")   // 缺 seq
        // For example, a `seq` of 0 returns `Reject("0")` and -5 returns `Reject("-5")`.
        if (seq < 1) return DecodedEnvelope.Reject("$seq")            // seq<1 拒，reason 给 seq 本身
        val taskId = str("taskId")
        val sessionId = str("sessionId")
        // A missing or non-boolean `encrypted` counts as false and sends the frame down the plain
        // path.
        val encrypted = bool("encrypted") ?: false
        // Both paths need `payload` to be a JSON object; an array or primitive rejects the frame.
        val payloadObj = el["payload"] as? JsonObject
            ?: return DecodedEnvelope.Reject("缺 payload")

        return if (encrypted) {
            // The first missing item among `enc`, `nonce`, `ciphertext` and `keyId` decides the
            // reject reason; `plainType` is optional.
            val encObj = payloadObj["enc"] as? JsonObject ?: return DecodedEnvelope.Reject("")
            val nonce = (encObj["nonce"] as? JsonPrimitive)?.contentOrNull
                ?: return DecodedEnvelope.Reject("缺 nonce")
            val ciphertext = (encObj["ciphertext"] as? JsonPrimitive)?.contentOrNull
                ?: return DecodedEnvelope.Reject("缺 ciphertext")
            val keyId = (encObj["keyId"] as? JsonPrimitive)?.contentOrNull
                ?: return DecodedEnvelope.Reject("缺 keyId")
            val plainType = (encObj["plainType"] as? JsonPrimitive)?.contentOrNull
            // 签名只原样取出，这里不校验；缺的字段补空串
            val sig = (el["sig"] as? JsonObject)?.let { sigObj ->
                fun String.get() = (sigObj[this] as? JsonPrimitive)?.contentOrNull ?: ""
                // An absent or non-object `sig` gives null, while an object with missing fields
                // still gives a signature with empty strings.
                DeviceSignature(alg = "alg".get(), device = "device".get(), value = "value".get())
            }
            // `ackSeq` is optional, and the untouched `raw` text travels with the result.
            DecodedEnvelope.Sealed(type, seq, taskId, sessionId, ackSeq = long("ackSeq"),
                nonce, ciphertext, keyId, plainType, sig, raw = raw)
        } else {
            // A JSON `null` literal under `msg` is a `JsonNull` element, not a Kotlin null, so it
            // passes this check; only a missing key rejects.
            val msgEl = payloadObj["msg"]
                ?: return DecodedEnvelope.Reject("")
            DecodedEnvelope.Plain(type, seq, taskId, sessionId, ackSeq = long("ackSeq"),
                msg = msgEl, raw = raw)
        }
    }

    /** 解内层 msg 为强类型（宽容：未知字段忽略）；失败返回 null。 */
    inline fun <reified T : Any> inner(element: JsonElement): T? =
        runCatching { json.decodeFromJsonElement<T>(element) }.getOrNull()
}
