package dev.beldevio.mobile.agent

/** 执行中的一步：标题、是否成功，以及可选的细节 [detail]。 */
data class AgentStep(val title: String, val ok: Boolean, val detail: String? = null)
