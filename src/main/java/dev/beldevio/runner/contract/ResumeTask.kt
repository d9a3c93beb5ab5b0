package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * ResumeTask
 * 续传请求：必填 `lastSeenSeq`，可选 `taskId` 与 `lastSeenServerSeq`。
 */
@Serializable
data class ResumeTask(
    val lastSeenSeq: kotlin.Long,
    val taskId: kotlin.String? = null,
    val lastSeenServerSeq: kotlin.Long? = null,
)
