package dev.beldevio.mobile.agent

/**
 * Why an agent run ended without a normal answer.
 */
enum class AbortReason { FATAL_ERRORS, GUIDANCE_ERRORS, NOOP, TURN_LIMIT, NO_MODEL, NOT_CONFIGURED }
