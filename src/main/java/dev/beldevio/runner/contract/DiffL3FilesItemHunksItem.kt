/*
 * Describes one hunk of a file diff, with its lines.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * Start positions may be absent from input and then decode as null.
 */
@Serializable
public data class DiffL3FilesItemHunksItem(

    public val oldStart: Long? = null,

    public val newStart: Long? = null,

    public val lines: List<DiffL3FilesItemHunksItemLinesItem>,
)
