/*
 * Sealed parse result: a Span on success, or a Bad carrying a hint.
 */
package dev.beldevio.mobile.agent

/** Result of parsing a date range: the span, or a hint on why it failed. */
sealed interface RangeParse {
    data class Span(val range: DateRange) : RangeParse
    data class Bad(val hint: String) : RangeParse
}
