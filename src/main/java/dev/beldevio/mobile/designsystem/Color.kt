/*
 * Declares color tokens as top-level Compose Color constants from 0xAARRGGBB literals, where the
 * top byte is alpha; the dark and light palettes pair up name for name.
 */
package dev.beldevio.mobile.designsystem

import androidx.compose.ui.graphics.Color

// ── Brand ─────────────────────────────────────────────────────────────────────
val Brand       = Color(0xFF22C55E)
val Brand2      = Color(0xFF4ADE80)
val BrandInk    = Color(0xFF06170D)

// ── Semantic hues ─────────────────────────────────────────────────────────────
val Amber       = Color(0xFFF5B13D)
val Danger      = Color(0xFFF2555A)
val InfoBlue    = Color(0xFF5B8CFF)
val Violet      = Color(0xFFA78BFA)

// ── Ink ───────────────────────────────────────────────────────────────────────
val Ink         = Color(0xFF0B0C10)

// ── Dark palette ──────────────────────────────────────────────────────────────
val DarkBg      = Color(0xFF141519)
val DarkSurface = Color(0xFF1C1E24)
val DarkSurface2= Color(0xFF23262E)
val DarkSurface3= Color(0xFF2B2F39)
/**
 * Only alpha differs from pure white here, so these lines lighten whatever surface lies underneath
 * instead of painting a fixed gray.
 */
val DarkLine    = Color(0x12FFFFFF)  // line   = rgba(255,255,255,0.07)
val DarkLine2   = Color(0x1FFFFFFF)  // line2  = rgba(255,255,255,0.12)
val DarkText    = Color(0xFFF2F3F7)
val DarkText2   = Color(0xFFA7ABB8)
val DarkText3   = Color(0xFF6B6F7D)

// ── Light palette ─────────────────────────────────────────────────────────────
val LightBg      = Color(0xFFF6F7F8)
val LightSurface = Color(0xFFFFFFFF)
val LightSurface2= Color(0xFFF1F3F5)
val LightSurface3= Color(0xFFE6E9ED)
val LightLine    = Color(0x14000000)  // line   = rgba(0,0,0,0.08)
val LightLine2   = Color(0x24000000)  // line2  = rgba(0,0,0,0.14)
/**
 * Same value as Ink but a separate constant, so editing Ink leaves this unchanged.
 */
val LightText    = Color(0xFF0B0C10)
val LightText2   = Color(0xFF4A4E5A)
val LightText3   = Color(0xFF858A96)

// ── Hero backgrounds ──────────────────────────────────────────────────────────
val HeroGreenTint = Color(0xFF1E2A24)
val HeroEnd       = Color(0xFF171A20)

// Artifact chip colors
val ArtifactXlsxBg = Color(0x2422C55E)   // 14% Brand tint
val ArtifactPdfBg  = Color(0x24F2555A)   // 14% Danger tint
val ArtifactPngBg  = Color(0x2A5B8CFF)   // InfoBlue 16%
/**
 * Refers to Brand2 directly, so changing Brand2 also recolors this chip's foreground.
 */
val ArtifactXlsxFg = Brand2
val ArtifactPdfFg  = Color(0xFFFF9EA1)  // light red
val ArtifactPngFg  = Color(0xFFA9C1FF)  // light blue

// ── Scan overlay backdrop ────────────────────────────────────────────────────
val ScanBackdrop = Color(0xFF07080B)
