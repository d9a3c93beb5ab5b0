package dev.beldevio.mobile.agent

// ─── follow-up queue ────────────────────────────────────────────────────────

/**
 * Kind of follow-up the agent records: [NOTIFY] to tell the user something,
 * [ASK] to ask the user something.
 */
enum class ActionKind { NOTIFY, ASK }
