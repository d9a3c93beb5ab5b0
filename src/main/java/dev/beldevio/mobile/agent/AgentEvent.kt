package dev.beldevio.mobile.agent

/**
 * Events the agent loop reports while it runs.
 */
sealed interface AgentEvent {
    /** Text for the agent to say. */
    data class Say(val text: String) : AgentEvent

    /** Answer text streamed from the current model call. */
    data class Streaming(val text: String) : AgentEvent

    /** A step the agent just completed. */
    data class Step(val step: AgentStep) : AgentEvent

    /** A named artifact of the given size in bytes. */
    data class Artifact(val name: String, val bytes: Int) : AgentEvent

    /**
     * The model call is being retried: attempt [attempt] of [limit].
     */
    data class Retrying(val message: String, val attempt: Int, val limit: Int) : AgentEvent
}
