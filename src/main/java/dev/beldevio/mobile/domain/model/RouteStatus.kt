/*
 * Pairs a RouteKind with its RouteState and a free-text detail string.
 */
package dev.beldevio.mobile.domain.model

data class RouteStatus(
    val kind: RouteKind,
    val state: RouteState,
    val detail: String,
)
