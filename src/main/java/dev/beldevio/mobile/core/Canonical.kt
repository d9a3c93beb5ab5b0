/*
 * Builds the deterministic input for signing. encode turns a JsonElement into compact JSON with
 * sorted keys, and canonicalBytes combines a fixed magic prefix, length-prefixed type, seq and
 * taskId, and the SHA-256 hex of the encoded payload. Any change to ordering, escaping or layout
 * changes every signature input.
 */
package dev.beldevio.mobile.core

import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * canonical JSON encoder — 서명 입력용.
 *
 * 정책:
 *  - 객체 키는 정렬
 *  - null 값 필드는 omit
 *  - 공백 없는 compact encoding (',' ':' 만)
 *  - 문자열: `\" \\ \b\n\r\t` + 그 밖의 제어 문자 `\u00XX`
 *  - 숫자/boolean: raw content 그대로
 */
object Canonical {

    /** JsonElement 를 canonical JSON 문자열로 직렬화. */
    fun encode(element: JsonElement?): String = when {
        // Both a Kotlin null and JsonNull become the text null; this is also how a null payload is
        // hashed.
        element == null || element is JsonNull -> "null"
        // Example: {"b":1,"a":null,"c":"x"} encodes as {"b":1,"c":"x"}. Object fields whose value
        // is JsonNull are dropped, and keys sort by String comparison.
        element is JsonObject -> element
            .entries
            .filter { it.value !is JsonNull }
            .sortedBy { it.key }
            .joinToString(",", "{", "}") { (k, v) -> "${quote(k)}:${encode(v)}" }
        // Arrays keep their order, and null items stay as null.
        element is JsonArray -> element.joinToString(",", "[", "]") { encode(it) }
        element is JsonPrimitive -> when {
            // Only real strings are quoted; the content of a number or boolean is emitted
            // unchanged.
            element.isString -> quote(element.content)
            // boolean/숫자 모두 raw content 그대로 (`true`, `false`, `1`, `1.5`)
            else -> element.content
        }
        else -> "null"
    }

    /** 문자열을 따옴표로 감싸고 필요한 문자를 이스케이프. */
    private fun quote(s: String): String {
        // Sized for the two quotes; escapes grow the buffer as needed.
        val sb = StringBuilder(s.length + 2)
        sb.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (ch.code < 0x20) {
                    sb.append("\\u").append("%04x".format(ch.code))
                } else {
                    // Characters from 0x20 upward, including non-ASCII, are copied unescaped.
                    sb.append(ch)
                }
            }
        }
        sb.append('"')
        return sb.toString()
    }

    /**
     * canonicalBytes — 서명 입력 바이트 빌드.
     *
     * 입력 바이트 layout:
     *   magic(bytes "rb-sig-v1") + lenField(type) + lenField(seq) + lenField(taskId)
     *   + ascii(sha256Hex(canonical payload))
     *
     * len field: 4-byte big-endian + utf8 bytes.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun canonicalBytes(
        type: String,
        seq: Long,
        taskId: String?,
        payload: JsonElement?,
    ): ByteArray {
        // The payload is hashed as UTF-8 bytes of its canonical text.
        val payloadCanonical = encode(payload).toByteArray(Charsets.UTF_8)
        val payloadSha = Crypto.sha256Hex(payloadCanonical)

        val magic = "rb-sig-v1".toByteArray(Charsets.UTF_8)
        fun field(s: String): ByteArray {
            val bs = s.toByteArray(Charsets.UTF_8)
            // 4-byte big-endian length + raw bytes
            val out = ByteArray(4 + bs.size)
            // Big-endian length, so a 5-byte string is prefixed with 00 00 00 05.
            out[0] = (bs.size ushr 24 and 0xFF).toByte()
            out[1] = (bs.size ushr 16 and 0xFF).toByte()
            out[2] = (bs.size ushr 8 and 0xFF).toByte()
            out[3] = (bs.size and 0xFF).toByte()
            bs.copyInto(out, destinationOffset = 4)
            return out
        }

        // seq is written as decimal text, so 42 becomes length 2 followed by "42". A null taskId
        // becomes a zero-length field. The hex digest comes last, with no length prefix.
        return magic +
            field(type) +
            field(seq.toString()) +
            field(taskId ?: "") +
            payloadSha.toByteArray(Charsets.US_ASCII)
    }
}
