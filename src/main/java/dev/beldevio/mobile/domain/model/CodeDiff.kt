/*
 * Groups a task's DiffFile list with a flag marking the diff as oversize.
 */
package dev.beldevio.mobile.domain.model

data class CodeDiff(val taskId: String, val files: List<DiffFile>, val oversize: Boolean)
