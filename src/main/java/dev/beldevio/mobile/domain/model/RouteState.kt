/*
 * Gives the four states a transport route can report, connected through down.
 */
package dev.beldevio.mobile.domain.model

enum class RouteState { CONNECTED, DEGRADED, UNCONFIGURED, DOWN }
