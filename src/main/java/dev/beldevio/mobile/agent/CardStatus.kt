/*
 * Three-level card status, ordered by declaration from Ok to Warn.
 */
package dev.beldevio.mobile.agent

/** status de um card */
enum class CardStatus {
    Ok,
    Neutral,
    Warn,
}
