/*
 * Five step states, serialized by their lowercase constant names.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
public enum class ActivityL2RoundsItemStagesItemStepsItemStatus {
    pending,
    running,
    ok,
    failed,
    skipped,
}
