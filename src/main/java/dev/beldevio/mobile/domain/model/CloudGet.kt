/*
 * Sealed result of a cloud fetch: Ok carries the body text, Failed carries a CloudError.
 */
package dev.beldevio.mobile.domain.model

sealed interface CloudGet {
    data class Ok(val body: String) : CloudGet
    data class Failed(val error: CloudError) : CloudGet
}
