package dev.beldevio.mobile.designsystem

import androidx.compose.ui.graphics.Color

/**
 * The 24 color tokens of the design system.
 */
data class RdTokens(
    val text: Color,
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    val text2: Color,
    val text3: Color,
    val line: Color,
    val line2: Color,
    val amber: Color,
    val danger: Color,
    val infoBlue: Color,
    val violet: Color,
    val heroStart: Color,
    val heroEnd: Color,
    val brandInk: Color,
    val brandText: Color,
    val infoText: Color,
    val bubbleBg: Color,
    val bubbleBorder: Color,
    val bubbleText: Color,
    val diffAdd: Color,
    val diffDel: Color,
    val dangerText: Color,
    val linkGreen: Color,
)
