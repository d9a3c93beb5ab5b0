package dev.beldevio.mobile.agent

/** 文件树根：uri / 提供方 authority / 根文档 docId。 */
data class TreeRoot(val uri: String, val authority: String, val docId: String)
