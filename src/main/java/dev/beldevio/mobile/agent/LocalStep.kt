package dev.beldevio.mobile.agent

/** 一个工具步骤：标题 + 成败 + 一句话详情。 */
data class LocalStep(val title: String, val ok: Boolean, val detail: String)
