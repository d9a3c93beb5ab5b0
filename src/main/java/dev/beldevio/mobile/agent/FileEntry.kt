package dev.beldevio.mobile.agent

/** A folder entry's metadata — never file content. [docId] identifies the document. */
data class FileEntry(val name: String, val docId: String, val mime: String, val size: Long, val isDir: Boolean)
