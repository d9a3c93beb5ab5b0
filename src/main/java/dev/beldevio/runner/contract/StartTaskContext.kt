/*
 * Holds optional, serializable task-start context; every field defaults to null when omitted.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class StartTaskContext(
    val project: String? = null,
    val artifactRefs: List<String>? = null,
    val imageRefs: List<String>? = null
)
