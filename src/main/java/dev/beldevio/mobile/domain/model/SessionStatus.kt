/*
 * Lists seven session states, from IDLE through planning, running and confirmation to outcomes.
 */
package dev.beldevio.mobile.domain.model

enum class SessionStatus { IDLE, PLANNING, RUNNING, AWAITING_CONFIRM, DONE, FAILED, CANCELLED }
