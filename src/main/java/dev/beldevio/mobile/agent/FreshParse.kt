/*
 * Freshness parse outcome: no value (Unset), a parsed value (Set), or a hint (Bad).
 */
package dev.beldevio.mobile.agent

/** freshness 参数的解析结果：未设置、已设置，或非法时返回提示。 */
sealed interface FreshParse {
    object Unset : FreshParse
    data class Set(val freshness: Freshness) : FreshParse
    data class Bad(val hint: String) : FreshParse
}
