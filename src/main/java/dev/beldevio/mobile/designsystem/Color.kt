/*
 * Declares color tokens as top-level Compose Color constants from 0xAARRGGBB literals, where the
 * top byte is alpha; the dark and light palettes pair up name for name.
 */
package dev.beldevio.mobile.designsystem

import androidx.compose.ui.graphics.Color

// ── Brand ─────────────────────────────────────────────────────────────────────
val brand       = Color(0xFF22C55E)
val brand2      = Color(0xFF4ADE80)
val brandInk    = Color(0xFF06170D)

// ── Semantic hues ─────────────────────────────────────────────────────────────
val amber       = Color(0xFFF5B13D)
val danger      = Color(0xFFF2555A)
val infoBlue    = Color(0xFF5B8CFF)
val violet      = Color(0xFFA78BFA)

// ── Ink ───────────────────────────────────────────────────────────────────────
val ink         = Color(0xFF0B0C10)

// ── Dark palette ──────────────────────────────────────────────────────────────
val darkBg      = Color(0xFF141519)
val darkSurface = Color(0xFF1C1E24)
val darkSurface2= Color(0xFF23262E)
val darkSurface3= Color(0xFF2B2F39)
/**
 * Only alpha differs from pure white here, so these lines lighten whatever surface lies underneath
 * instead of painting a fixed gray.
 */
val darkLine    = Color(0x12FFFFFF)  // line   = rgba(255,255,255,0.07)
val darkLine2   = Color(0x1FFFFFFF)  // line2  = rgba(255,255,255,0.12)
val darkText    = Color(0xFFF2F3F7)
val darkText2   = Color(0xFFA7ABB8)
val darkText3   = Color(0xFF6B6F7D)

// ── Light palette ─────────────────────────────────────────────────────────────
val lightBg      = Color(0xFFF6F7F8)
val lightSurface = Color(0xFFFFFFFF)
val lightSurface2= Color(0xFFF1F3F5)
val lightSurface3= Color(0xFFE6E9ED)
val lightLine    = Color(0x14000000)  // line   = rgba(0,0,0,0.08)
val lightLine2   = Color(0x24000000)  // line2  = rgba(0,0,0,0.14)
/**
 * Same value as ink but a separate constant, so editing ink leaves this unchanged.
 */
val lightText    = Color(0xFF0B0C10)
val lightText2   = Color(0xFF4A4E5A)
val lightText3   = Color(0xFF858A96)

// ── Hero backgrounds ──────────────────────────────────────────────────────────
val heroGreenTint = Color(0xFF1E2A24)
val heroEnd       = Color(0xFF171A20)

// Artifact chip colors
val artifactXlsxBg = Color(0x2422C55E)   // 14% Brand tint
val artifactPdfBg  = Color(0x24F2555A)   // 14% Danger tint
val artifactPngBg  = Color(0x2A5B8CFF)   // InfoBlue 16%
/**
 * Refers to brand2 directly, so changing brand2 also recolors this chip's foreground.
 */
val artifactXlsxFg = brand2
val artifactPdfFg  = Color(0xFFFF9EA1)  // light red
val artifactPngFg  = Color(0xFFA9C1FF)  // light blue

// ── Scan overlay backdrop ────────────────────────────────────────────────────
val ScanBackdrop = Color(0xFF07080B)
