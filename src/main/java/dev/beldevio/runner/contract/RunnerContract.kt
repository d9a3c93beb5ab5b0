/*
 * Holds version constants and message-type sets, and checks each outgoing envelope against them
 * before it is sent.
 */
package dev.beldevio.runner.contract

const val ENVELOPE_VERSION = "1.0.0"
const val PROTOCOL_VERSION = "1.0.0"

/** 允许明文传输的消息类型（仅控制/心跳/错误）。其余一律必须加密。 */
val PLAIN_ALLOWED = setOf("hello", "helloAck", "heartbeat", "error")

/** 必须携带设备签名才允许发出的消息类型（架构 §5）。 */
val REQUIRES_SIGNATURE = setOf("confirmResponse")

/**
 * 发送前的契约守卫：不合规即抛错，阻断非法信封。
 */
fun assertSendable(env: Envelope) {
    // The signature check runs first, so an unsigned plaintext confirmResponse reports the missing
    // signature.
    if (env.type in REQUIRES_SIGNATURE && env.sig == null) {
        throw IllegalStateException("消息 ${env.type} 必须带设备签名才能发出（架构 §5）")
    }
    if (!env.encrypted && env.type !in PLAIN_ALLOWED) {
        throw IllegalStateException("消息 ${env.type} 不允许明文传输")
    }
}
