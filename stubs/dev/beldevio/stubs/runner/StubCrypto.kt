/*
 * Stands in for the desktop runner's own crypto: Ed25519 identity, X25519 key agreement with
 * HKDF-SHA256, AES-256-GCM sealing and the signature input of a signed envelope. Written on the
 * JDK's providers, apart from the app's core/Crypto, so the two sides check each other.
 */
package dev.beldevio.stubs.runner

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object StubCrypto {
    private val rng = SecureRandom()

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
    fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    fun edPair(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    fun khPair(): KeyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
    fun edPublic(b64: String): PublicKey = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(unb64(b64)))
    fun khPublic(b64: String): PublicKey = KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(unb64(b64)))

    fun sign(key: PrivateKey, data: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run { initSign(key); update(data); sign() }

    fun verify(key: PublicKey, data: ByteArray, sig: ByteArray): Boolean = runCatching {
        Signature.getInstance("Ed25519").run { initVerify(key); update(data); verify(sig) }
    }.getOrDefault(false)

    /** X25519 shared secret → HKDF-SHA256 (salt = pairing nonce, info = runner label) → 32 bytes. */
    fun sessionKey(mine: PrivateKey, theirs: PublicKey, salt: ByteArray): ByteArray {
        val shared = KeyAgreement.getInstance("X25519").run { init(mine); doPhase(theirs, true); generateSecret() }
        val prk = hmac(salt, shared)
        return hmac(prk, "beldevio-runner-v1".toByteArray() + byteArrayOf(1)).copyOf(32)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    fun keyId(key: ByteArray): String = b64(sha256(key)).substring(0, 16)

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** Returns (nonce, ciphertext‖tag). */
    fun seal(key: ByteArray, plain: ByteArray): Pair<ByteArray, ByteArray> {
        val nonce = random(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return nonce to c.doFinal(plain)
    }

    fun open(key: ByteArray, nonce: ByteArray, sealed: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return c.doFinal(sealed)
    }

    /** Signature input of an envelope: magic, length-prefixed type/seq/taskId, hex SHA-256 of the sorted JSON payload. */
    fun signatureInput(type: String, seq: Long, taskId: String?, payload: JsonElement): ByteArray {
        fun field(s: String): ByteArray {
            val b = s.toByteArray()
            return byteArrayOf((b.size ushr 24).toByte(), (b.size ushr 16).toByte(), (b.size ushr 8).toByte(), b.size.toByte()) + b
        }
        val hex = sha256(sorted(payload).toByteArray()).joinToString("") { "%02x".format(it) }
        return "rb-sig-v1".toByteArray() + field(type) + field(seq.toString()) + field(taskId ?: "") + hex.toByteArray()
    }

    private fun sorted(e: JsonElement): String = when (e) {
        is JsonNull -> "null"
        is JsonObject -> e.entries.filter { it.value !is JsonNull }.sortedBy { it.key }
            .joinToString(",", "{", "}") { (k, v) -> quote(k) + ":" + sorted(v) }
        is JsonArray -> e.joinToString(",", "[", "]") { sorted(it) }
        is JsonPrimitive -> if (e.isString) quote(e.content) else e.content
    }

    private fun quote(s: String): String = buildString {
        append('"')
        for (ch in s) when {
            ch == '"' -> append("\\\"")
            ch == '\\' -> append("\\\\")
            ch == '\b' -> append("\\b")
            ch == '\n' -> append("\\n")
            ch == '\r' -> append("\\r")
            ch == '\t' -> append("\\t")
            ch.code < 0x20 -> append("\\u%04x".format(ch.code))
            else -> append(ch)
        }
        append('"')
    }
}
