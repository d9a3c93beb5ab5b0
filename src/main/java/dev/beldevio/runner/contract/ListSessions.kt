/*
 * Serializable session-listing request in which only limit is required; cursor, backend and filter
 * default to null when absent.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class ListSessions(
    val limit: Long,
    val cursor: String? = null,
    val backend: ListSessionsBackend? = null,
    val filter: ListSessionsFilter? = null,
)
