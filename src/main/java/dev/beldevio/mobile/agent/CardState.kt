/*
 * The seven card states, which an exhaustive when must all cover.
 */
package dev.beldevio.mobile.agent

/** estados do card */
enum class CardState {
    PROBING,
    RUNS,
    UNVERIFIED,
    KEY_UNREADABLE,
    NO_KEY,
    MISSING_ADDRESS,
    CANNOT_RUN,
}
