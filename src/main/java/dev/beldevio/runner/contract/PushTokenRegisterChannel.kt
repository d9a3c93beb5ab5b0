/*
 * Channels a push token registration may name, serialized by their lowercase constant names.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * 注册渠道
 */
@Serializable
public enum class PushTokenRegisterChannel {
    apns,
    fcm,
    huawei,
    xiaomi,
    oppo,
    vivo,
    honor,
}
