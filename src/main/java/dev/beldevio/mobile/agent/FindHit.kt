package dev.beldevio.mobile.agent

/** One folder-search hit: the entry plus its path relative to the searched folder. */
data class FindHit(val relPath: String, val entry: FileEntry)
