package dev.beldevio.mobile.domain.repo

/**
 * Header of a phone-local chat session.
 */
data class LocalSessionHead(val id: String, val title: String, val createdAt: Long, val updatedAt: Long)
