package dev.beldevio.mobile.domain.state

/** Phone-side phases of the link handshake. */
sealed interface HandshakePhase {
    /** No open link. */
    data object Idle : HandshakePhase
    /** Link open; waiting for the server hello_ack. Data plane is GATED here. */
    data object AwaitingAck : HandshakePhase
    /** Server hello_ack received. Data plane allowed. */
    data object Ready : HandshakePhase
}
