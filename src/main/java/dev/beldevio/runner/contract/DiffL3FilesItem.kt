/*
 * Describes one changed file of a diff, together with its hunks.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * Only path and hunks must appear when decoding; the other fields default to null.
 */
@Serializable
public data class DiffL3FilesItem(

    public val path: String,

    public val added: Long? = null,

    public val deleted: Long? = null,

    public val binary: Boolean? = null,

    public val hunks: List<DiffL3FilesItemHunksItem>,
)
