/*
 * Seals and opens strings with an AES-256-GCM key that lives in Android Keystore under a fixed
 * alias and is created on first use. Every Keystore operation goes through bounded, which submits
 * the work to a daemon thread pool and waits at most WAIT_SECONDS; a timeout or any throw becomes
 * null. encrypt and decrypt share masterKey, so after forgetMasterKey the next call generates a
 * fresh key, and blobs sealed earlier then fail their tag check. Each blob is a 12-byte IV
 * followed by the ciphertext and a 16-byte tag.
 */
package dev.beldevio.mobile.core

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * **Android Keystore 信封**：Keystore 里的 AES-GCM 主密钥加/解封敏感字段——blob = IV||密文+GCM tag；
 * GCM tag 防篡改（解不过=密钥变了/密文被改 ⇒ null）。
 *
 * 所有 Keystore/加解密调用**提到工作线程 + 8s 超时等**——卡死或抛出时降级（encrypt→null、decrypt→null、
 * [available]=false），调用线程永不卡死。
 */
object KeystoreBox {
    private const val ALIAS = "rb-agent-master-v1"
    private const val PROVIDER = "AndroidKeyStore"
    private const val TRANSFORM = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private const val WAIT_SECONDS = 8L   // 卡死上限——Keystore 不醒就放弃本次调用

    /** 专用 Keystore 工作线程池（守护线程）——调用方不直触 Keystore。 */
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "rb-keystore").apply { isDaemon = true } }

    /** 在工作线程跑 block，最多等 WAIT_SECONDS 秒；超时或抛出 ⇒ null（调用方降级）。 */
    private fun <T> bounded(tag: String, block: () -> T?): T? = try {
        pool.submit<T?> { block() }.get(WAIT_SECONDS, TimeUnit.SECONDS)
    } catch (_: TimeoutException) {
        runCatching { Log.e("RdProbe", "keystore $tag hung >${WAIT_SECONDS}s") }
        null
    } catch (_: Throwable) { null }

    /** 取/建主密钥；失败回 null。由 [bounded] 外层限时。 */
    @Synchronized
    private fun masterKey(): SecretKey? = runCatching {
        // An AndroidKeyStore instance must be loaded before it can be queried. A missing or
        // non-secret entry under ALIAS falls through to generate.
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (ks.getKey(ALIAS, null) as? SecretKey) ?: generate(ALIAS)
    }.getOrNull()

    /**
     * The provider stores the key under the alias. NoPadding matches GCM, which needs no block
     * padding.
     */
    private fun generate(alias: String): SecretKey {
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        kg.init(
            KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build(),
        )
        return kg.generateKey()
    }

    /** plain → iv||ciphertext+tag（[decrypt] 原样拆回）。空串→空 blob 不封。null=密钥不可用/卡死/失败。 */
    fun encrypt(plain: String): ByteArray? {
        // An empty string returns an empty blob without touching the Keystore, and decrypt maps an
        // empty blob back to an empty string.
        if (plain.isEmpty()) return ByteArray(0)
        return bounded("encrypt") {
            val key = masterKey() ?: return@bounded null
            runCatching {
                // No IV is passed, so the provider generates a random one, which init then exposes
                // through cipher.iv.
                val cipher = Cipher.getInstance(TRANSFORM).apply { init(Cipher.ENCRYPT_MODE, key) }
                // For example, a 5-byte UTF-8 plaintext yields 12 + 5 + 16 = 33 bytes.
                cipher.iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            }.getOrNull()
        }
    }

    /** iv||ct+tag → plain。空 blob→空串；过短、GCM tag 校验失败或卡死 ⇒ null。 */
    fun decrypt(blob: ByteArray): String? {
        if (blob.isEmpty()) return ""
        // A blob of 12 bytes or fewer cannot hold an IV plus any ciphertext. Blobs up to 27 bytes
        // are still too short for the tag and fail inside doFinal, which also yields null.
        if (blob.size <= IV_BYTES) return null
        return bounded("decrypt") {
            val key = masterKey() ?: return@bounded null
            runCatching {
                val iv = blob.copyOfRange(0, IV_BYTES)
                val ct = blob.copyOfRange(IV_BYTES, blob.size)
                val cipher = Cipher.getInstance(TRANSFORM).apply {
                    // TAG_BITS matches the 128-bit tag written at encryption. A wrong key or
                    // altered bytes make doFinal throw, and runCatching turns that into null.
                    init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
                }
                String(cipher.doFinal(ct), Charsets.UTF_8)
            }.getOrNull()
        }
    }

    /** 删主密钥——此后旧密文全解不开。 */
    fun forgetMasterKey() {
        // The result is discarded, so a failed or timed-out delete is silent.
        bounded("forget") { runCatching { val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }; ks.deleteEntry(ALIAS) }; Unit }
    }

    /** 本设备 Keystore 主密钥可用？（走 [bounded]——卡死/抛⇒false。） */
    fun available(): Boolean = bounded("available") { masterKey() != null } == true
}
