package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * PushTokenRegister
 *
 * Runner 注册第三方推送令牌：渠道、令牌，以及可选的能力列表。
 */
@Serializable
public data class PushTokenRegister(
    val channel: PushTokenRegisterChannel,
    val token: kotlin.String,
    val capabilities: kotlin.collections.List<PushTokenRegisterCapabilitiesItem>? = null,
)
