/*
 * Serializable file list for one task; oversize may be absent and then decodes as null.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
public data class DiffL3(
    val taskId: String,
    val files: List<DiffL3FilesItem>,
    val oversize: Boolean? = null,
)
