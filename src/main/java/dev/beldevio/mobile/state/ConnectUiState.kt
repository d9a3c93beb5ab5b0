/*
 * Holds everything the connect screen shows as one immutable value: devices with their loading and
 * error flags, routes, connection state and trusted desktops.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.DeviceEntry
import dev.beldevio.mobile.domain.model.RouteStatus
import dev.beldevio.mobile.domain.model.TrustedDesktop

/**
 * Every field has a default, so ConnectUiState() starts unpaired with empty lists, nothing loading
 * and no message.
 */
data class ConnectUiState(
    val devices: List<DeviceEntry> = emptyList(),
    val routes: List<RouteStatus> = emptyList(),
    val connection: ConnectionState = ConnectionState.Unpaired,
    val message: String? = null,
    val devicesLoading: Boolean = false,
    val devicesError: String? = null,
    val pairingDeviceId: String? = null,
    val prefillPayload: String? = null,
    /** Paired desktops known to this device. */
    val trusted: List<TrustedDesktop> = emptyList(),
    /** The desktop the connection is bound to, if any. */
    val boundName: String? = null,
)
