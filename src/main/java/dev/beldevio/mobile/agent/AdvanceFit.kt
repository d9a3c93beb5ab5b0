package dev.beldevio.mobile.agent

/**
 * A gap in [minutes] together with a readable [note]; either may be absent.
 */
data class AdvanceFit(val minutes: Int?, val note: String?)
