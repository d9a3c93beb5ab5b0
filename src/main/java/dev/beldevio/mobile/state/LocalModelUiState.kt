/*
 * Immutable snapshot of the local model screen: the card list, the active card id and transient
 * flags, each change made through copy().
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.agent.CustomModelDef

/**
 * Defaults describe a screen that is still loading, with no cards and no flow open.
 */
data class LocalModelUiState(
    val cards: List<CustomModelDef> = emptyList(),
    val activeId: String? = null,
    val loading: Boolean = true,
    /** Card open in the add/edit flow, or null when no edit flow is open. */
    val editing: ModelDraft? = null,
    val probingId: String? = null,
    val cataloging: Boolean = false,
    val catalog: List<String> = emptyList(),
    val testBlocked: String? = null,
    /** Card id whose delete is awaiting confirmation. */
    val pendingDelete: String? = null,
    val note: String? = null,
)
