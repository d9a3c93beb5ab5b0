/*
 * Result of validating share-text arguments: Ok with text and preview, or a Bad hint.
 */
package dev.beldevio.mobile.agent

/** 分享文本的参数校验结果。 */
sealed interface SharePlan {
    data class Ok(val text: String, val preview: String) : SharePlan
    data class Bad(val hint: String) : SharePlan
}
