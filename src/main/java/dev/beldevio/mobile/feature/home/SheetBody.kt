/*
 * Being private at top level, the interface and its variants can be used only within this file,
 * despite their public modifiers.
 */
package dev.beldevio.mobile.feature.home

/** What the sheet shows: loading, a reason the content is missing, or the text. */
private sealed interface SheetBody {
    public data object Loading : SheetBody

    public data class Missing(
        val reason: String,
    ) : SheetBody

    public data class Ready(
        val text: String,
        val truncated: Boolean,
    ) : SheetBody
}
