package dev.beldevio.mobile.designsystem

/**
 * Spacing scale.
 */
data class RdSpace(
    val xxs: Int,
    val xs:  Int,
    val s:   Int,
    val m:   Int,
    val l:   Int,
    val xl:  Int
)
