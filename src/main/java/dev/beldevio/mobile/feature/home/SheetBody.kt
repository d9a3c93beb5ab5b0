/*
 * Internal, so the sheet in LocalArtifactView and the reader beside it share the states; the
 * variants' public modifiers reach no further than the interface.
 */
package dev.beldevio.mobile.feature.home

/** What the sheet shows: loading, a reason the content is missing, or the text. */
internal sealed interface SheetBody {
    public data object Loading : SheetBody

    public data class Missing(
        val reason: String,
    ) : SheetBody

    public data class Ready(
        val text: String,
        val truncated: Boolean,
    ) : SheetBody
}
