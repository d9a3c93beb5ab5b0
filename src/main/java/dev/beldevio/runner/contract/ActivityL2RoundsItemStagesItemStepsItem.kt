/*
 * Describes one serializable step with an id, title and status; the nullable extras default to
 * null, so decoding accepts input that omits them.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
public data class ActivityL2RoundsItemStagesItemStepsItem(
    public val id: String,
    public val title: String,
    public val status: ActivityL2RoundsItemStagesItemStepsItemStatus,
    public val command: String? = null,
    public val path: String? = null,
    public val elapsedMs: Long? = null,
    public val thinking: String? = null,
)
