/*
 * Serializable error payload: a code, user message, and null-defaulted optional hints.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val code: ErrorCode,
    val userMessage: String,
    val relatedType: String? = null,
    val retryable: Boolean? = null,
)
