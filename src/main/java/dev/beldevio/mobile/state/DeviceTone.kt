/*
 * Enumerates three device status tones: ONLINE, WARN and OFFLINE.
 */
package dev.beldevio.mobile.state

enum class DeviceTone {
    ONLINE, WARN, OFFLINE,
}
