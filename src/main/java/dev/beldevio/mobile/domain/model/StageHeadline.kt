/*
 * Holds a title with counts of steps, commands and failures. It is plain data with no checks
 * between the counts.
 */
package dev.beldevio.mobile.domain.model

data class StageHeadline(
    val title: String,
    val steps: Int,
    val commands: Int,
    val failed: Int,
)
