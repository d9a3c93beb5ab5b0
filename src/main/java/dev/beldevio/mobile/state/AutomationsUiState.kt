/*
 * Screen state for the automations list: task list, loading flag, error text and a dismissable
 * note.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.Automation

data class AutomationsUiState(
    val automations: List<Automation> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val note: String? = null,
)
