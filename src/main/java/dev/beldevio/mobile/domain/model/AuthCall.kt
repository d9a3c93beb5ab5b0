/*
 * Callers branch on Ok or Failed, and because T is covariant, Failed, typed with Nothing, fits any
 * AuthCall<T>.
 */
package dev.beldevio.mobile.domain.model

/**
 * Outcome of an auth call: success carries [T]; failure carries the
 * specific [CloudError].
 */
sealed interface AuthCall<out T> {
    data class Ok<T>(val value: T) : AuthCall<T>
    data class Failed(val error: CloudError) : AuthCall<Nothing>
}
