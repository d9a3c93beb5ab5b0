package dev.beldevio.mobile.domain.model

// Semantic models. They live in domain/ with no Android deps.

/** Persisted result of a pairing, including the phone-side key pairs. */
data class PairedIdentity(
    val phoneEdPublicB64: String,
    val phoneEdPrivateB64: String,
    val phoneKhPublicB64: String,
    val phoneKhPrivateB64: String,
    val desktopEdPublicB64: String,
    val desktopKhPublicB64: String,
    val sessionKeyB64: String,
    val desktopName: String,
    val lanUrl: String,
    val pairedAt: Long,
    // Empty when no pairing nonce was recorded.
    val pairingNonceB64: String = "",
)
