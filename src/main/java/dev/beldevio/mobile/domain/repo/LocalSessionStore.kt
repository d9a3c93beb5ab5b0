/*
 * Stores phone-local chat sessions by id: heads lists their headers, while create, append, rename,
 * clear and drop act on one session's bubbles or header.
 */
package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.domain.model.SayBubble

/** On-device chat-session store. */
interface LocalSessionStore {
    suspend fun heads(): List<LocalSessionHead>
    suspend fun load(id: String): List<SayBubble>
    suspend fun create(id: String, title: String, at: Long)
    suspend fun append(id: String, bubbles: List<SayBubble>)
    suspend fun rename(id: String, title: String)
    suspend fun clear(id: String)
    suspend fun drop(id: String)
}
