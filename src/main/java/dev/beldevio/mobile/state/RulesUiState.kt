package dev.beldevio.mobile.state

/** What the rules list renders. */
data class RulesUiState(
  val rows: List<RuleRow> = emptyList(),
  val skipped: Int = 0,
  val unreadable: Boolean = false,
  val note: String? = null,
)
