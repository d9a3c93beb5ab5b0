package dev.beldevio.mobile.domain.model

/** Transport route kind. */
enum class RouteKind { LAN, CLOUD_RELAY, SELF_HOSTED_RELAY }
