/*
 * Display data for one memory row, with an optional source.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.agent.MemoryKind

data class MemoryRow(
    val id: String,
    val kind: MemoryKind,
    val text: String,
    val source: String?,
    val age: Pair<Int, Int>,
)
