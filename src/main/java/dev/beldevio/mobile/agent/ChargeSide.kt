/*
 * Direction of a charging change, carried by AutoEvent.ChargeChanged.
 */
package dev.beldevio.mobile.agent

enum class ChargeSide {
    PLUG,
    UNPLUG,
}
