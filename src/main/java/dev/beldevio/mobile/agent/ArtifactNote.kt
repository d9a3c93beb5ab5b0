package dev.beldevio.mobile.agent

/** 一个成品的文件名和字节数。 */
data class ArtifactNote(val name: String, val bytes: Int)
