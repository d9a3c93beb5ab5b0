/*
 * Names the kinds of trigger as a closed set of constants.
 */
package dev.beldevio.mobile.agent

enum class TriggerKind { NOTE, CHARGE, TIME }
