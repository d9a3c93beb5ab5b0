package dev.beldevio.mobile.agent

/** Text that was read, and whether it was truncated. */
data class ReadSlice(val text: String, val truncated: Boolean)
