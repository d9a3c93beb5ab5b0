/*
 * Describes a named automation with its schedule text, enabled flag and nullable next and last run
 * times.
 */
package dev.beldevio.mobile.domain.model

data class Automation(
    val id: String,
    val name: String,
    val whenText: String,
    val enabled: Boolean,
    val nextRunAt: Long? = null,
    val lastRunAt: Long? = null,
)
