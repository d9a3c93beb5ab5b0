/*
 * Tracks the handshake phase from link callbacks. Each callback sets the phase without checking
 * the current one, and only Ready opens the data plane.
 */
package dev.beldevio.mobile.domain.state

/**
 * Gates the data plane behind hello_ack: data may only flow once the link has
 * reached [HandshakePhase.Ready].
 */
class HandshakeLatch {
    var phase: HandshakePhase = HandshakePhase.Idle
        private set

    fun onLinkOpen() { phase = HandshakePhase.AwaitingAck }
    fun onHelloAckPaired() { phase = HandshakePhase.Ready }
    fun onLinkLost() { phase = HandshakePhase.Idle }

    val dataPlaneAllowed: Boolean get() = phase is HandshakePhase.Ready
}
