/*
 * Diff line operations; kotlinx serializes each constant by its exact name.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class DiffL3FilesItemHunksItemLinesItemOp {
    ctx, add, del,
}
