package dev.beldevio.mobile.agent

/**
 * Kind of a tool failure: FATAL, CORRECTABLE (the model mis-filled an argument
 * and may fix it next turn) or OFFLINE (no connection).
 */
enum class FailKind { FATAL, CORRECTABLE, OFFLINE }
