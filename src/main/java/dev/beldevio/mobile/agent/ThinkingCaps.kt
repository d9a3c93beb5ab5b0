package dev.beldevio.mobile.agent

/** 一家模型的思考能力：有几档、默认哪档、以及这几档各该往 body 里写成什么。 */
data class ThinkingCaps(
    val levels: List<ThinkLevel>,
    val toggle: ThinkToggle? = null,               // null = 没有开关
    val effortMap: Map<ThinkLevel, String> = emptyMap(),     // 档位 → effort 串
    val budgetMap: Map<ThinkLevel, Int> = emptyMap(),        // 档位 → token 上限
) {
    /** 默认档：最后一档；没有档位时按 MAX。 */
    val default: ThinkLevel get() = levels.lastOrNull() ?: ThinkLevel.MAX
}
