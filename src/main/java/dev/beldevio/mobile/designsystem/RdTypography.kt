package dev.beldevio.mobile.designsystem

import androidx.compose.ui.text.TextStyle

/**
 * The type scale of the design system, used alongside [RdTokens].
 */
data class RdTypography(
    val navTitle: TextStyle,
    val heroTitle: TextStyle,
    val body: TextStyle,
    val bodyStrong: TextStyle,
    val sectionLabel: TextStyle,
    val caption: TextStyle,
    val faint: TextStyle,
    val metric: TextStyle,
    val metricValue: TextStyle,
    val mono: TextStyle,
    val button: TextStyle,
    val disclaimer: TextStyle,
)
