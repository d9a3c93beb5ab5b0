package dev.beldevio.mobile.agent

/**
 * 一次正在等用户答复的借钥匙请求，`why` 是申请理由。
 */
data class VaultAsk(val why: String)
