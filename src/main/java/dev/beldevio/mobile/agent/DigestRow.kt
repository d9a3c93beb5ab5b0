package dev.beldevio.mobile.agent

/**
 * One digest row: how many items an app produced, and when the newest one
 * landed.
 */
data class DigestRow(val app: String, val count: Int, val latestAt: Long)
