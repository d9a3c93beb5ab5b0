package dev.beldevio.mobile.agent

/** 内置模型服务预设：base_url + 可用模型名。 */
data class ModelPreset(
    val label: String,
    val baseUrl: String,          // 按量付费（PayAsYouGo）地址，也是默认
    val planBaseUrl: String? = null, // Token Plan 专用地址，无则该预设不支持方案切换
    val models: List<String>,     // 这家可用模型名
    val contextWindow: Int,       // 上下文窗口（token 数）
)
