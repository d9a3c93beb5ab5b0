package dev.beldevio.mobile.agent

/** 放行策略，每个工具自己带 */
enum class ToolPolicy {
    /** 直接放行不问 */
    DIRECT,
    /** 每次先问用户 */
    CONFIRM,
    /** 不支持 */
    UNSUPPORTED,
}
