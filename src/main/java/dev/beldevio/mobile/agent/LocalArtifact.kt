package dev.beldevio.mobile.agent

/** 一轮局部里的图说：名字 + 字节数。 */
data class LocalArtifact(
    val name: String,
    val bytes: Int,
)
