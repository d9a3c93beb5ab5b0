/*
 * Factories return the fixed text scale, corner radii and spacing steps as plain values, rebuilt
 * on every call. The theme calls them when it composes, provides the results through its locals
 * and maps several text styles into Material typography. Radii and spacing are bare Int dp counts,
 * and the extension getters convert radii to Dp at the point of use.
 */
package dev.beldevio.mobile.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every style sets its font family explicitly, Default except mono, which is Monospace; styles
 * without lineHeight leave it unspecified. faint, metric and disclaimer hold identical values but remain
 * separate fields.
 */
fun rdTypography(): RdTypography = RdTypography(
    /** 16sp 800, -0.2sp letterSpacing */
    navTitle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Default, letterSpacing = (-0.2).sp),
    /** 15sp 700 */
    heroTitle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default),
    /** 14sp 400, line-height 21 */
    body = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 21.sp),
    /** 14sp 600 */
    bodyStrong = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default),
    /** 12sp 700, 0.7sp letterSpacing */
    sectionLabel = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, letterSpacing = 0.7.sp),
    /** 12sp 400, line-height 17 */
    caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 17.sp),
    /** 11sp 400 */
    faint = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default),
    /** 11sp 400, metric lines */
    metric = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default),
    /** 14sp 700, button labels */
    button = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default),
    /** 11sp 400 mono, line-height 16 */
    mono = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Monospace, lineHeight = 16.sp),
    /** 14sp 700 */
    metricValue = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default),
    /** 11sp 400 — tab label */
    disclaimer = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)
)

/**
 * Radii as Int dp; a RoundedCornerShape built from chip's 999 clamps to half the smaller side,
 * giving fully rounded ends on any realistic size.
 */
fun rdShapes(): RdShapes = RdShapes(card = 16, row = 14, chip = 999, button = 12, icon = 9, code = 7)
/**
 * The steps are not evenly spaced: 2, 4, 8, 11, 14, 22.
 */
fun rdSpace(): RdSpace = RdSpace(xxs = 2, xs = 4, s = 8, m = 11, l = 14, xl = 22)

/** Convenience: shape tokens as [androidx.compose.foundation.shape.CornerSize]-ready Dp. */
val RdShapes.cardDp get() = card.dp
/**
 * Converts on every read, e.g. rdShapes().rowDp yields 14.dp.
 */
val RdShapes.rowDp get() = row.dp
val RdShapes.buttonDp get() = button.dp
val RdShapes.iconDp get() = icon.dp
val RdShapes.codeDp get() = code.dp
