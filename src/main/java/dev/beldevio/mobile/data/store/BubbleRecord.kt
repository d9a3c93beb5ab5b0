/*
 * Serializable chat bubble; at defaults to 0 when records lack it.
 */
package dev.beldevio.mobile.data.store

import kotlinx.serialization.Serializable

@Serializable
data class BubbleRecord(
    val role: String,
    val text: String,
    val at: Long = 0L,
    // 附带的图片，老版本记录无此字段，可空兼容
    val image: String? = null,
)
