package dev.beldevio.mobile.state

/** A paired device as shown to the user. */
data class PairedDevice(
  val name: String,
  val detail: String?,
  val tone: DeviceTone,
  val status: String,
)
