/*
 * Optional session filter whose two fields default to null, so input without them still decodes.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ListSessionsFilter(
    val status: List<ListSessionsFilterStatusItem>? = null,
    val onlyPendingConfirm: Boolean? = null,
)
