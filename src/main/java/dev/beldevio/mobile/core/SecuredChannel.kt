/*
 * Holds the phone's Ed25519 signing pair and X25519 agreement pair, and turns a desktop's pairing
 * data into a session key through establish, or reloads a stored key through restore. Once
 * sessionKey is set, seal and unseal move an envelope's inner msg into and out of an AES-256-GCM
 * enc block, and signEnvelope signs the envelope with the Ed25519 key. identity exports the keys
 * and session fields, and adoptIdentity and restore read them back. reset clears every session
 * field together, so secured reads false again.
 */
package dev.beldevio.mobile.core

import dev.beldevio.mobile.domain.model.PairedIdentity
import dev.beldevio.runner.contract.DeviceSignature
import dev.beldevio.runner.contract.EncryptedBody
import dev.beldevio.runner.contract.Envelope
import dev.beldevio.runner.contract.Payload
import dev.beldevio.runner.contract.assertSendable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.security.KeyPair

/**
 * 一条安全通道：持有手机侧双密钥（Ed25519 签身份 + X25519 拉会话），
 * 在指定桌面上经过"指纹校验 → 签名校验 → ECDH 协商会话密钥"后，
 * 至此加解密 [Envelope]。
 */
class SecuredChannel(
    private val json: Json = Json {
        /**
         * Unknown keys in parsed JSON are skipped instead of failing, and defaults and nulls are
         * left out, so encoded msg and enc bodies carry only fields that are set.
         */
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    },
    edSeed: KeyPair? = null,
    khSeed: KeyPair? = null,
) {
    /** 手机侧双密钥（可 [adoptIdentity] 换成落盘的身份）。 */
    var edPair: KeyPair = edSeed ?: Crypto.ed25519Pair()
        private set
    // Its private half is the local input to deriveSessionKey in establish.
    private var khPair: KeyPair = khSeed ?: Crypto.x25519Pair()

    var peerEdPublicKey: String? = null; private set
    var sessionKey: ByteArray? = null; private set
    var keyId: String? = null; private set
    /** 协商时锁定的对端 X25519 公钥。 */
    var peerKhPublicB64AtPairing: String? = null; private set
    /** 协商时锁定的 pairingNonce base64。 */
    var pairingNonceB64AtPairing: String? = null; private set

    /** 已协商出会话密钥（即安全会话已建）。 */
    val secured: Boolean get() = sessionKey != null

    // ── 身份导出/换入 ─────────────────────────────────────
    /** 手机侧签名公钥 = 配对身份。 */
    val myEdPublicB64: String get() = Crypto.publicKeyB64(edPair)

    /** 手机侧 X25519 公钥。 */
    val myKhPublicB64: String get() = Crypto.publicKeyB64(khPair)

    /** 配对时对桌面公钥签名。 */
    fun signPeer(peerEdPublicB64: String, pairingNonce: ByteArray): String =
        Crypto.b64e(Crypto.peerSignature(edPair, peerEdPublicB64, pairingNonce))

    /**
     * 建立安全会话：先校验指纹（码内公钥 spkiFp 必须等于 [expectedFingerprint]），
     * 再校验配对签名，通过后才派生 ECDH 会话密钥。
     * 任一步失败抛 [IllegalStateException]，不留半成品会话。
     */
    fun establish(
        peerEdPublicB64: String,
        peerKhPublicB64: String,
        lanUrl: String,
        pairingNonce: ByteArray,
        pairingNonceB64: String,
        peerSignatureB64: String,
        expectedFingerprint: String,
    ) {
        // The fingerprint is taken from the decoded key bytes and compared before any signature
        // work, so a key that does not match never reaches verify.
        val gotFp = Crypto.spkiFingerprint(Crypto.b64d(peerEdPublicB64))
        check(gotFp == expectedFingerprint) {
            "配对指纹不一致：本机认的是 $expectedFingerprint，码内实为 $gotFp，已中止（可能有中间人）"
        }
        // The signed message covers both peer keys, the LAN URL and the base64 nonce, so changing
        // any one of them makes verify return false.
        val msg = Crypto.pairingMessage(peerEdPublicB64, peerKhPublicB64, lanUrl, pairingNonceB64)
        val ok = Crypto.verify(Crypto.publicKeyFrom(peerEdPublicB64), msg, Crypto.b64d(peerSignatureB64))
        check(ok) { "配对签名校验失败：拒绝协商（可能存在中间人）" }

        // Fields are written only after both checks pass, so a failed check leaves the earlier
        // session state as it was.
        peerEdPublicKey = peerEdPublicB64
        peerKhPublicB64AtPairing = peerKhPublicB64
        pairingNonceB64AtPairing = pairingNonceB64
        // The raw nonce bytes go into the derivation, and the keyId taken from the result is
        // stamped into every sealed body.
        sessionKey = Crypto.deriveSessionKey(khPair.private, Crypto.x25519PublicFrom(peerKhPublicB64), pairingNonce)
        keyId = Crypto.keyId(sessionKey!!)
    }

    /** 丢弃会话状态，回到可重试状态。 */
    fun reset() {
        // All five fields are cleared together, and secured depends only on sessionKey.
        sessionKey = null; keyId = null; peerEdPublicKey = null
        peerKhPublicB64AtPairing = null; pairingNonceB64AtPairing = null
    }

    /**
     * 用**已落盘的** sessionKey + 对端 Ed 公钥恢复安全会话，
     * 跳过指纹校验与握手。
     */
    fun restore(sessionKeyB64: String, peerEdPublicB64: String, peerKhPublicB64: String, pairingNonceB64: String? = null) {
        val key = Crypto.b64d(sessionKeyB64)
        // Only the length is checked, and 32 bytes is the size of an AES-256 key.
        check(key.size == 32) { "会话密钥长度不对（应为 32 字节，实为 ${key.size}）" }
        sessionKey = key
        keyId = Crypto.keyId(key)
        peerEdPublicKey = peerEdPublicB64
        // Blank strings are stored as null, and identity turns null back into an empty string
        // through orEmpty, so an export after a restore reproduces the stored values.
        peerKhPublicB64AtPairing = peerKhPublicB64.takeIf { it.isNotBlank() }
        pairingNonceB64AtPairing = pairingNonceB64?.takeIf { it.isNotBlank() }
    }

    /** 把当前会话现场导出为可落盘的身份（需已协商）。 */
    fun identity(
        desktopName: String,
        lanUrl: String,
        pairedAt: Long = System.currentTimeMillis(),
    ): PairedIdentity {
        // A session from establish or restore is required, and both checks throw
        // IllegalStateException when it is missing.
        val sk = checkNotNull(sessionKey) { "尚未协商会话密钥，无法导出配对身份" }
        val peer = checkNotNull(peerEdPublicKey) { "尚未记录对方公钥，无法导出配对身份" }
        return PairedIdentity(
            myEdPublicB64,
            Crypto.b64e(edPair.private.encoded),
            myKhPublicB64,
            Crypto.b64e(khPair.private.encoded),
            peer,
            peerKhPublicB64AtPairing.orEmpty(),
            Crypto.b64e(sk),
            desktopName,
            lanUrl,
            pairedAt,
            pairingNonceB64AtPairing.orEmpty(),
        )
    }

    /**
     * 换入落盘的身份：换进手机 Ed25519 签名密钥与 X25519 密钥，
     * 换入后校验 Ed25519 公私钥是否配对，防落盘记录与密钥不配对。
     */
    fun adoptIdentity(identity: PairedIdentity) {
        edPair = Crypto.restoreEdPair(identity.phoneEdPublicB64, identity.phoneEdPrivateB64)
        khPair = Crypto.restoreKhPair(identity.phoneKhPublicB64, identity.phoneKhPrivateB64)
        // The check compares the stored public key with the one read from the restored pair, and
        // if it throws, both pairs already hold the adopted keys.
        check(Crypto.publicKeyB64(edPair) == identity.phoneEdPublicB64) { "落盘的 Ed25519 公私钥不配对（记录可能被改过或写坏）" }
    }

    /**
     * 加密 [plain]：把明文 `msg` 序列化后 AES-256-GCM 封成 `enc` 块，
     * 并置 `encrypted=true`。明文 `type` 保持可见。
     */
    fun seal(plain: Envelope): Envelope {
        val key = checkNotNull(sessionKey) { "未协商会话密钥，无法加密 ${plain.type}" }
        val msg = checkNotNull(plain.payload.msg) { "信封没有内层消息可加密" }
        // The msg is encoded as UTF-8 JSON with this channel's settings, and unseal parses the
        // same bytes back.
        val plainBytes = json.encodeToString(JsonElement.serializer(), msg).toByteArray(Charsets.UTF_8)
        // For a 40-byte blob, bytes 0–11 become the nonce and bytes 12–39 become the ciphertext
        // with its tag.
        val blob = Crypto.seal(key, plainBytes) // nonce(12) ‖ ciphertext+tag
        val body = EncryptedBody(
            "AES-256-GCM",
            Crypto.b64e(blob.copyOfRange(0, 12)),
            Crypto.b64e(blob.copyOfRange(12, blob.size)),
            keyId.orEmpty(),
            plain.type,
        )
        // Payload(body, null) drops the plaintext msg, and the type stays on the envelope as well
        // as inside the body.
        return plain.copy(payload = Payload(body, null), encrypted = true)
    }

    /**
     * 解密 [env]：用会话密钥开 `enc` 块，明文 `msg` 还原、`enc` 清空、`encrypted=false`。
     */
    fun unseal(env: Envelope): Envelope {
        val key = checkNotNull(sessionKey) { "未协商会话密钥，无法解密 ${env.type}" }
        val body = checkNotNull(env.payload.enc) { "信封不处于加密形态" }
        // Nonce and ciphertext are joined back in the order that seal split them.
        val blob = Crypto.b64d(body.nonce) + Crypto.b64d(body.ciphertext)
        val plainText = String(Crypto.open(key, blob), Charsets.UTF_8)
        val msg = json.parseToJsonElement(plainText)
        // Only the payload and the encrypted flag change, and type, seq and taskId are copied
        // unchanged.
        return env.copy(payload = Payload(null, msg), encrypted = false)
    }

    /**
     * 对信封的 type/seq/taskId 与 payload（enc、msg）的 canonical 字节串做 Ed25519 签名。
     */
    fun signEnvelope(env: Envelope): DeviceSignature {
        val envelopeForSign = JsonObject(
            buildMap {
                // Only fields that are present go into the map: a sealed envelope signs enc and a
                // plain one signs msg.
                env.payload.enc?.let { put("enc", json.encodeToJsonElement(EncryptedBody.serializer(), it)) }
                env.payload.msg?.let { put("msg", it) }
            },
        )
        val canonical = Canonical.canonicalBytes(env.type, env.seq, env.taskId, envelopeForSign)
        // The signature carries this phone's Ed25519 public key, so a receiver can check it
        // against the key it paired with.
        return DeviceSignature("Ed25519", myEdPublicB64, Crypto.b64e(Crypto.sign(edPair, canonical)))
    }

    companion object {
        /** 发送前检查信封是否可发送。 */
        fun guard(env: Envelope) {
            assertSendable(env)
        }
    }
}
