/*
 * Serializable data holder: replayedFrom is required, while the two nullable counts default to
 * null and so may be absent when decoding.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class TaskResumed(
    val replayedFrom: Long,
    val droppedBefore: Long? = null,
    val activeTasks: Long? = null,
)
