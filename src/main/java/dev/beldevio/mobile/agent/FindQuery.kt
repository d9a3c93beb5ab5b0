/*
 * Carries a find-keyword parse result: Ok holds the key, Bad a hint.
 */
package dev.beldevio.mobile.agent

/** 查找关键词的解析结果：成功给出关键词，失败给出提示。 */
sealed interface FindQuery {
    data class Ok(val key: String) : FindQuery
    data class Bad(val hint: String) : FindQuery
}
