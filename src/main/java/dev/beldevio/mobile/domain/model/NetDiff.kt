package dev.beldevio.mobile.domain.model

/** Net-combined diff totals: added and deleted lines and changed files. */
data class NetDiff(val added: Int, val deleted: Int, val files: Int)
