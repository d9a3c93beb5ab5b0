package dev.beldevio.mobile.state

import dev.beldevio.mobile.agent.MemoryKind

/** A memory being created or edited. */
data class MemoryDraft(
    val id: String,
    val isNew: Boolean,
    val kind: MemoryKind,
    val text: String,
)
