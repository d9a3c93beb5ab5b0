/*
 * Serializable wrapper that carries the automation entries as one payload.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class AutomationsList(
    val automations: List<AutomationsListAutomationsItem>,
)
