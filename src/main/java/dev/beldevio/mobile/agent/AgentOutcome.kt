/*
 * All three end states carry the fresh messages; Done has full text, Stopped optional partial
 * text, Aborted a reason and message.
 */
package dev.beldevio.mobile.agent

/**
 * How an agent run ended, together with the messages it produced ([fresh]).
 */
sealed interface AgentOutcome {
    data class Done(val text: String, val fresh: List<ChatMsg>) : AgentOutcome
    data class Stopped(val partialText: String?, val fresh: List<ChatMsg>) : AgentOutcome
    data class Aborted(val reason: AbortReason, val message: String, val fresh: List<ChatMsg>) : AgentOutcome
}
