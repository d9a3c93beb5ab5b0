/*
 * Serializable counts where added and deleted are required; files may be absent and then defaults
 * to null.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ActivityL2RoundsItemStagesItemDiff(
    val added: Long,
    val deleted: Long,
    val files: Long? = null
)
