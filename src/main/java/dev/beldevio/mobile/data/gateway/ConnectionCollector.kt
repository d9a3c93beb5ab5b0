/*
 * Turns each transport state into a connection state and publishes it on the gateway. Open resets
 * the handshake, sends hello and feeds a route change to the machine. Closed and every other state
 * reset the handshake, but only Closed sends the machine a LinkLost event.
 */
package dev.beldevio.mobile.data.gateway

import dev.beldevio.mobile.core.TransportState
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.state.ConnectEvent

import kotlinx.coroutines.flow.FlowCollector

/** 連線狀態收集器（傳輸 flow → machine 事件 + handshake reset）。 */
internal class ConnectionCollector(private val gateway: DesktopGateway) : FlowCollector<TransportState> {
    override suspend fun emit(state: TransportState) {
        val mapped: ConnectionState = when (state) {
            is TransportState.Open -> {
                // Link opened: start a new handshake and send hello.
                gateway.handshake.onLinkOpen()
                gateway.sendHello()
                gateway.connMachine.on(ConnectEvent.RouteChanged(gateway.currentRoute()))
            }
            is TransportState.Closed -> {
                gateway.handshake.onLinkLost()
                gateway.connMachine.on(ConnectEvent.LinkLost)
            }
            else -> {
                gateway.handshake.onLinkLost()
                // Other transport states leave the machine untouched, so its current state is
                // published again unchanged.
                gateway.connMachine.state
            }
        }
        gateway._connection.value = mapped
    }
}
