package dev.beldevio.mobile.agent

/** agent 发起的一次运行时授权请求：权限列表 + 理由。 */
data class PermissionAsk(val permissions: List<String>, val rationale: String)
