/*
 * Session statuses a filter can match, serialized by their exact constant names, including
 * camelCase awaitingConfirm.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class ListSessionsFilterStatusItem {
    idle,
    planning,
    running,
    awaitingConfirm,
    done,
    failed,
    cancelled,
}
