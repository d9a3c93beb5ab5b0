package dev.beldevio.mobile.agent

/** 一行树的机械解析结果：序号、相对深度和节点。 */
data class ScreenRow(val number: Int, val depth: Int, val node: ScreenNode)
