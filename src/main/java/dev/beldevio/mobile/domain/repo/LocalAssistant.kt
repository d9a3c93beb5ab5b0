package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.agent.AgentEvent
import dev.beldevio.mobile.agent.AgentOutcome
import dev.beldevio.mobile.agent.ChatMsg
import dev.beldevio.mobile.agent.StopFlag
import dev.beldevio.mobile.agent.ToolAsk
import dev.beldevio.mobile.agent.ToolCall

/**
 * Consumer port: the local assistant on the phone.
 */
interface LocalAssistant {
    /** Whether the assistant can run now. */
    suspend fun ready(): Boolean

    /** A human-readable blocker for the UI, or null. */
    suspend fun blocker(): String?

    /**
     * Runs one conversation turn. Tool calls request approval through
     * [confirm]; [readOnly] runs the turn in read-only mode.
     * [onEvent] streams assistant events to the chat surface.
     */
    suspend fun ask(
        text: String,
        history: List<ChatMsg>,
        stop: StopFlag,
        confirm: suspend (ToolCall, ToolAsk) -> Boolean,
        onEvent: (AgentEvent) -> Unit,
        readOnly: Boolean = false,
        images: List<String> = emptyList(),
    ): AgentOutcome
}
