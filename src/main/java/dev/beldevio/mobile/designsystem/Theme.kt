/*
 * Builds two fixed token sets, one for dark mode and one for light mode, and a matching Material 3
 * color scheme for each mode. BeldeVioTheme reads the single darkTheme flag and uses it to pick
 * both the color scheme and the token set, so Material roles and Rd tokens always come from the
 * same mode. It installs MaterialTheme with shapes and typography mapped from the Rd scales, then
 * provides the Rd composition locals around the content. Outside the theme, each local falls back
 * to its default factory, which for tokens is the dark set.
 */
package dev.beldevio.mobile.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Provided when darkTheme is true; many entries reuse shared palette values defined elsewhere in
 * the package, and the rest are literal ARGB colors.
 */
private val DarkTokens = RdTokens(
    text = darkText,
    surface = darkSurface,
    surface2 = darkSurface2,
    surface3 = darkSurface3,
    text2 = darkText2,
    text3 = darkText3,
    line = darkLine,
    line2 = darkLine2,
    amber = amber,
    danger = danger,
    infoBlue = infoBlue,
    violet = violet,
    heroStart = heroGreenTint,
    heroEnd = heroEnd,
    brandInk = brandInk,
    brandText = Color(0xFFDFF5E6),
    infoText = Color(0xFFBFDBFE),
    bubbleBg = Color(0xFF2E56A0),
    bubbleBorder = Color(0xFF4670C4),
    bubbleText = Color.White,
    diffAdd = brand2,
    diffDel = Color(0xFFFF9EA1),
    dangerText = danger,
    linkGreen = brand2
)

/**
 * Light counterpart; amber, danger, infoBlue, violet, brandInk and bubbleText hold the same values
 * as the dark set, so only surfaces, text, lines and the accent entries differ between modes.
 */
private val LightTokens = RdTokens(
    text = lightText,
    surface = lightSurface,
    surface2 = lightSurface2,
    surface3 = lightSurface3,
    text2 = lightText2,
    text3 = lightText3,
    line = lightLine,
    line2 = lightLine2,
    amber = amber,
    danger = danger,
    infoBlue = infoBlue,
    violet = violet,
    heroStart = Color(0xFFDCFCE7),
    heroEnd = Color(0xFFF1F3F5),
    brandInk = brandInk,
    brandText = Color(0xFF14532D),
    infoText = Color(0xFF1D4ED8),
    bubbleBg = Color(0xFF2563EB),
    bubbleBorder = Color(0xFF1D4ED8),
    bubbleText = Color.White,
    diffAdd = Color(0xFF15803D),
    diffDel = Color(0xFFB91C1C),
    dangerText = Color(0xFFDC2626),
    linkGreen = Color(0xFF16A34A)
)

/** Reachable everywhere through the composition, not just inside [BeldeVioTheme]. */
val LocalRdTokens: ProvidableCompositionLocal<RdTokens> = staticCompositionLocalOf { DarkTokens }
/**
 * Static locals invalidate the whole subtree under a provider when their value changes, rather
 * than tracking individual readers; without a provider, the default lambda builds a fresh value.
 */
val LocalRdType: ProvidableCompositionLocal<RdTypography> = staticCompositionLocalOf { rdTypography() }
val LocalRdShapes: ProvidableCompositionLocal<RdShapes> = staticCompositionLocalOf { rdShapes() }
val LocalRdSpace: ProvidableCompositionLocal<RdSpace> = staticCompositionLocalOf { rdSpace() }

/**
 * Roles not passed here keep the library defaults for that mode; the light branch sets no scrim,
 * so it uses lightColorScheme's own default.
 */
@Composable
fun RdColors(dark: Boolean): ColorScheme =
    if (dark)
        darkColorScheme(
            primary = brand,
            onPrimary = brandInk,
            primaryContainer = heroGreenTint,
            onPrimaryContainer = brand2,
            background = darkBg,
            onBackground = darkText,
            surface = darkSurface,
            onSurface = darkText,
            surfaceVariant = darkSurface2,
            onSurfaceVariant = darkText2,
            error = danger,
            onError = Color.White,
            outline = darkLine2,
            outlineVariant = darkLine,
            scrim = ink
        )
    else
        lightColorScheme(
            primary = brand,
            onPrimary = brandInk,
            primaryContainer = Color(0xFFDCFCE7),
            onPrimaryContainer = Color(0xFF14532D),
            background = lightBg,
            onBackground = lightText,
            surface = lightSurface,
            onSurface = lightText,
            surfaceVariant = lightSurface2,
            onSurfaceVariant = lightText2,
            error = danger,
            onError = Color.White,
            outline = lightLine2,
            outlineVariant = lightLine
        )

/**
 * Theme wrapper. Provides [LocalRdTokens] and the other Rd locals inside a
 * `MaterialTheme` for composables that use M3 roles.
 */
@Composable
fun BeldeVioTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Built on each recomposition and shared by the Typography mapping below and LocalRdType, so
    // both read the same TextStyle instances.
    val type = rdTypography()
    // The radii 7, 14 and 16 repeat the code, row and card values from rdShapes as literals;
    // extra-small and extra-large shapes and any unlisted typography roles keep Material defaults,
    // e.g. bodyMedium becomes caption at 12sp.
    MaterialTheme(
        colorScheme = RdColors(darkTheme),
        shapes = Shapes(
            small = RoundedCornerShape(7.dp),
            medium = RoundedCornerShape(14.dp),
            large = RoundedCornerShape(16.dp)
        ),
        typography = Typography(
            titleLarge = type.navTitle,
            titleMedium = type.heroTitle,
            titleSmall = type.bodyStrong,
            bodyLarge = type.body,
            bodyMedium = type.caption,
            labelLarge = type.button,
            labelMedium = type.metric
        )
    ) {
        // Placed inside MaterialTheme so content sees both layers; with darkTheme false, content
        // gets LightTokens together with lightColorScheme, while shapes and spacing do not depend
        // on the mode.
        CompositionLocalProvider(
            LocalRdTokens provides (if (darkTheme) DarkTokens else LightTokens),
            LocalRdType provides type,
            LocalRdShapes provides rdShapes(),
            LocalRdSpace provides rdSpace(),
            content = content
        )
    }
}
