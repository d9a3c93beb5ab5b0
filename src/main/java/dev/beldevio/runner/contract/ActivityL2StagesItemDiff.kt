package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/** Diff entry of an activity stage. */
@Serializable
public data class ActivityL2StagesItemDiff(
    val added: Long,
    val deleted: Long,
    val files: Long? = null
) {
}
