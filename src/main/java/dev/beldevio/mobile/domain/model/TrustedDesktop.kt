/*
 * Holds the edPublicB64 string together with a name and a confirmedAt time. It is plain data with
 * no checks.
 */
package dev.beldevio.mobile.domain.model

data class TrustedDesktop(
    val edPublicB64: String,
    val name: String,
    val confirmedAt: Long,
)
