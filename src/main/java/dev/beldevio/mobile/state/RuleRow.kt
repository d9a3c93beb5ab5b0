package dev.beldevio.mobile.state

/** A rule as shown in the rules list. */
data class RuleRow(
  val id: Int,
  val label: String,
  val status: String,
  val enabled: Boolean,
  val costly: Boolean,
)
