/*
 * Classifies a transport URL by prefix and port checks and holds the LAN default port.
 */
@file:JvmName("WsTransportKt")

package dev.beldevio.mobile.core

import dev.beldevio.mobile.domain.model.RouteKind

/**
 * 局域网直连的默认端口。
 * LAN 路线 = 直连桌面局域网 IP 上此端口的 `ws://`。
 */
const val LAN_DEFAULT_PORT = "45987"

/**
 * 由传输 URL 推知路线标注：
 * - 本机回环 / 默认端口 → 局域网直连；
 * - `wss://` → 公共云中继；
 * - 其他 → 自托管中继。
 */
fun routeOf(url: String): RouteKind = when {
    url.startsWith("ws://127.") || url.contains(":$LAN_DEFAULT_PORT") -> RouteKind.LAN
    url.startsWith("wss://") -> RouteKind.CLOUD_RELAY
    else -> RouteKind.SELF_HOSTED_RELAY
}
