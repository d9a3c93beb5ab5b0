package dev.beldevio.mobile.designsystem

// ── Shape size tokens, one per component kind ───────────────────────────────
data class RdShapes(
    val card:   Int,
    val row:    Int,
    val chip:   Int,
    val button: Int,
    val icon:   Int,
    val code:   Int
)
