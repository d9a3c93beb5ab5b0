/*
 * Because the interface is sealed, a `when` over a pick can cover every outcome exhaustively.
 */
package dev.beldevio.mobile.feature.home

/** Result of picking a quote. */
public sealed interface QuotePick {
    public data class Picked(
        val text: String,
    ) : QuotePick

    public data object NothingToQuote : QuotePick

    public data object Already : QuotePick
}
