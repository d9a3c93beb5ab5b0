/*
 * Provides the app's pairing and end-to-end encryption primitives. Ed25519 keys sign and verify
 * the pairing handshake. X25519 keys agree on a shared secret, which HKDF-SHA256 turns into a
 * 32-byte AES key that seal and open use with AES-256-GCM. Every key, signature and key-factory
 * lookup goes through jca, which resolves the lazily chosen fallback provider first. Apart from
 * that one-time provider choice and the shared SecureRandom, the object keeps no state.
 */
package dev.beldevio.mobile.core

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * BeldeVio 配对 + 端到端加密底座。
 *
 * - Ed25519 信任根
 * - X25519 会话密钥协商 → HKDF-SHA256 派生对称密钥
 * - AES-256-GCM AEAD（nonce||ciphertext||tag），可选 AAD（见 canonical）
 *
 * 优先用系统 JCA；系统缺 Ed25519/X25519 时改用打进 APK 的 BouncyCastle。
 */
object Crypto {
    const val ED_ALG = "Ed25519"
    const val KH_ALG = "X25519"
    private const val AEAD = "AES/GCM/NoPadding"
    private const val PLATFORM_BC = "BC" // org.bouncycastle.jce.provider.BouncyCastleProvider
    /**
     * The 12-byte GCM nonce is prepended by seal, and open splits it back off at this offset.
     */
    private const val NONCE_BYTES = 12
    /**
     * The 128-bit tag is the 16 bytes that GCM appends, which open counts in its minimum-length
     * check.
     */
    private const val TAG_BITS = 128

    private val rng = SecureRandom()

    /** 系统 JCA 缺 Ed25519 或 X25519 时才非空（→ 用 BouncyCastle）；都有则为 null（走系统）。 */
    private val fallbackProvider: Provider? by lazy {
        // Only key-pair generators are probed; if both construct, the system is used for every
        // other engine too.
        val systemHasDh = runCatching { KeyPairGenerator.getInstance(ED_ALG) }.isSuccess &&
            runCatching { KeyPairGenerator.getInstance(KH_ALG) }.isSuccess
        if (systemHasDh) {
            null
        } else {
            FrameLog.note("系统 JCA 缺 Ed25519/X25519（Android 11 以下常见），改用 BouncyCastle")
            // Drops whatever provider is registered as "BC" so the bundled BouncyCastle can take
            // that name, then inserts it at priority 1; after that, plain getInstance calls in
            // this process also resolve to it first.
            Security.removeProvider(PLATFORM_BC)
            BouncyCastleProvider().also { Security.insertProviderAt(it, 1) }
        }
    }

    // 每个算法先走系统 JCA，不认就显式换 BC。两层都拿不到就报一个说人话的错，
    // 别让裸 NoSuchAlgorithmException 炸进 UI。
    private fun <T> jca(name: String, sys: () -> T, bc: (Provider) -> T): T {
        // Reading the lazy value before sys() runs ensures the provider insertion, when needed,
        // has already happened.
        val fb = fallbackProvider
        return try {
            sys()
        } catch (e: Throwable) {
            if (fb != null) {
                try {
                    return bc(fb)
                } catch (e2: Throwable) {
                }
            }
            // Reached when the system lookup fails and either there is no fallback or the fallback
            // lookup fails as well.
            throw IllegalStateException("$name 不可用（系统与 BouncyCastle 都没提供）——检查 bcprov 是否进了 APK")
        }
    }

    private fun keyPairGenerator(alg: String): KeyPairGenerator =
        jca(alg, { KeyPairGenerator.getInstance(alg) }, { KeyPairGenerator.getInstance(alg, it) })

    private fun keyFactory(alg: String): KeyFactory =
        jca(alg, { KeyFactory.getInstance(alg) }, { KeyFactory.getInstance(alg, it) })

    private fun signatureEngine(alg: String): Signature =
        jca(alg, { Signature.getInstance(alg) }, { Signature.getInstance(alg, it) })

    // ── Base64（标准 base64，非 urlSafe）──

    fun b64e(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(bytes)

    /**
     * Throws IllegalArgumentException on text that is not valid standard base64.
     */
    fun b64d(text: String): ByteArray =
        Base64.getDecoder().decode(text)

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    // ── Ed25519（信任根） ──

    fun ed25519Pair(): KeyPair = keyPairGenerator(ED_ALG).generateKeyPair()

    fun x25519Pair(): KeyPair = keyPairGenerator(KH_ALG).generateKeyPair()

    /** 公钥 → X.509 SubjectPublicKeyInfo 的 base64。 */
    fun publicKeyB64(pair: KeyPair): String = b64e(pair.public.encoded)

    fun publicKeyFrom(b64: String): PublicKey =
        keyFactory(ED_ALG).generatePublic(X509EncodedKeySpec(b64d(b64)))

    fun x25519PublicFrom(b64: String): PublicKey =
        keyFactory(KH_ALG).generatePublic(X509EncodedKeySpec(b64d(b64)))

    /** 用 Ed25519 私钥给 data 签名。 */
    fun sign(pair: KeyPair, data: ByteArray): ByteArray {
        val sig = signatureEngine(ED_ALG)
        sig.initSign(pair.private)
        sig.update(data)
        return sig.sign()
    }

    /**
     * Any failure, including a malformed signature or a key of the wrong type, yields false rather
     * than an exception.
     */
    fun verify(publicKey: PublicKey, data: ByteArray, signature: ByteArray): Boolean = try {
        val sig = signatureEngine(ED_ALG)
        sig.initVerify(publicKey)
        sig.update(data)
        sig.verify(signature)
    } catch (e: Exception) {
        false
    }

    /**
     * Runner 握手的 peer_signature = "对端 Ed25519 公钥原始字节 || pairing_nonce" 的 Ed25519 签名。
     */
    fun peerSignature(pair: KeyPair, peerEdPublicKeyB64: String, pairingNonce: ByteArray): ByteArray {
        // The signed bytes are whatever the base64 decodes to; with keys from publicKeyB64 this is
        // the peer's SPKI DER encoding followed by the nonce.
        val peerKeyBytes = b64d(peerEdPublicKeyB64)
        return sign(pair, peerKeyBytes + pairingNonce)
    }

    /**
     * NUL separators keep the four fields apart: keys A and B, url U and nonce N give "A\0B\0U\0N"
     * in UTF-8.
     */
    fun pairingMessage(edPublicB64: String, x25519PublicB64: String, lanUrl: String, pairingNonceB64: String): ByteArray =
        "$edPublicB64\u0000$x25519PublicB64\u0000$lanUrl\u0000$pairingNonceB64".toByteArray(Charsets.UTF_8)

    /**
     * A SHA-256 digest base64-encodes to 44 characters, and only the first 12 are kept as a short
     * fingerprint.
     */
    fun spkiFingerprint(spkDer: ByteArray): String =
        b64e(MessageDigest.getInstance("SHA-256").digest(spkDer)).take(12)

    /**
     * Mirrors peerSignature by checking that the peer signed my Ed25519 key bytes followed by the
     * same pairing nonce.
     */
    fun verifyPeerSignature(
        peerEdPublicKey: PublicKey,
        myEdPublicKeyB64: String,
        pairingNonce: ByteArray,
        signature: ByteArray,
    ): Boolean = verify(peerEdPublicKey, b64d(myEdPublicKeyB64) + pairingNonce, signature)

    // ── X25519 会话密钥协商 + HKDF-SHA256（HMAC 实现 RFC 5869） ──

    fun deriveSessionKey(
        x25519Private: PrivateKey,
        peerX25519Public: PublicKey,
        salt: ByteArray,
    ): ByteArray {
        // 系统没有 X25519 KeyAgreement 时回退到 BouncyCastle
        val fb = fallbackProvider
        val agreement = try {
            KeyAgreement.getInstance(KH_ALG)
        } catch (e: Throwable) {
            // Uses the fallback provider when one exists; otherwise it rethrows the original
            // failure, which is then wrapped below.
            try { KeyAgreement.getInstance(KH_ALG, fb ?: throw e) }
            catch (ex: Throwable) { throw IllegalStateException("X25519 KeyAgreement 不可用：${ex.message}", ex) }
        }
        agreement.init(x25519Private)
        agreement.doPhase(peerX25519Public, true)
        val shared = agreement.generateSecret()
        // Both sides must use identical info bytes, or the derived keys differ.
        val info = "beldevio-runner-v1".toByteArray(Charsets.UTF_8)
        // The 32 output bytes form the AES-256 key for seal and open.
        return hkdf(shared, salt, info, 32)
    }

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // The salt must be non-empty, because SecretKeySpec rejects an empty key.
        val prk = mac(salt, ikm) // Extract
        val out = ByteArray(length)
        var t = ByteArray(0)
        var offset = 0
        var counter = 1
        while (offset < length) {
            // Block i is HMAC(prk, T(i-1) || info || i), with T(0) empty. For length 32 a single
            // SHA-256 block is enough, so the loop runs once with counter 1.
            t = mac(prk, t + info + byteArrayOf(counter.toByte())) // Expand
            val take = minOf(t.size, length - offset)
            t.copyInto(out, offset, 0, take)
            offset += take
            counter++
        }
        return out
    }

    private fun mac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    // ── AES-256-GCM（可选 AAD） ──

    fun seal(key: ByteArray, plaintext: ByteArray, aad: ByteArray? = null): ByteArray {
        // A new random nonce is drawn on every call, because GCM must not reuse a nonce under one
        // key.
        val nonce = randomBytes(NONCE_BYTES)
        val cipher = Cipher.getInstance(AEAD)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BITS, nonce),
        )
        aad?.let { cipher.updateAAD(it) }
        val ciphertextAndTag = cipher.doFinal(plaintext)
        // The output is 12 + plaintext length + 16 bytes; for example, a 5-byte plaintext seals to
        // 33 bytes.
        return nonce + ciphertextAndTag
    }

    fun open(key: ByteArray, blob: ByteArray, aad: ByteArray? = null): ByteArray {
        // Requires at least 28 bytes: a 12-byte nonce and a 16-byte tag; the ciphertext may be
        // empty.
        require(blob.size >= NONCE_BYTES + TAG_BITS / 8) { "密文长度不足" }
        val nonce = blob.copyOfRange(0, NONCE_BYTES)
        val ciphertextAndTag = blob.copyOfRange(NONCE_BYTES, blob.size)
        val cipher = Cipher.getInstance(AEAD)
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BITS, nonce),
        )
        // The AAD must equal the one given to seal, or doFinal throws AEADBadTagException.
        aad?.let { cipher.updateAAD(it) }
        return cipher.doFinal(ciphertextAndTag)
    }

    /**
     * Takes the first 16 of the 44 base64 characters of the key's SHA-256 digest as a short
     * identifier.
     */
    fun keyId(key: ByteArray): String =
        b64e(MessageDigest.getInstance("SHA-256").digest(key)).substring(0, 16)

    /** AAD 规范化字节：`type|seq|taskId|payloadSHA256Hex`（UTF-8）；taskId 可空。 */
    fun canonical(type: String, seq: Long, taskId: String?, payloadDigestHex: String): ByteArray =
        "$type|$seq|${taskId ?: ""}|$payloadDigestHex".toByteArray(Charsets.UTF_8)

    /**
     * Produces 64 lowercase hex characters; %02x prints a negative byte as its unsigned value, so
     * -1 becomes "ff".
     */
    fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    // ── 私钥恢复（持久化用） ──

    /** Ed25519 私钥 PKCS#8 DER → PrivateKey。 */
    fun privateKeyFrom(bytes: ByteArray): PrivateKey =
        keyFactory(ED_ALG).generatePrivate(PKCS8EncodedKeySpec(bytes))

    fun x25519PrivateKeyFrom(bytes: ByteArray): PrivateKey =
        keyFactory(KH_ALG).generatePrivate(PKCS8EncodedKeySpec(bytes))

    /**
     * Takes the public key as base64 X.509 SPKI and the private key as base64 PKCS#8 DER.
     */
    fun restoreEdPair(publicB64: String, privateB64: String): KeyPair =
        KeyPair(publicKeyFrom(publicB64), privateKeyFrom(b64d(privateB64)))

    fun restoreKhPair(publicB64: String, privateB64: String): KeyPair =
        KeyPair(x25519PublicFrom(publicB64), x25519PrivateKeyFrom(b64d(privateB64)))
}
