/*
 * Builds light and dark Material 3 color schemes and matching PlanSemanticColors palettes, and
 * RalneRiaTheme picks one pair from a single darkTheme flag that defaults to the system setting.
 * The semantic palette is supplied through LocalPlanSemanticColors around MaterialTheme, so
 * content reads both palettes from the same choice.
 */
package com.ralneria.android

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Only the listed roles are set; every other Material role keeps the lightColorScheme default, and
 * background matches surface.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0F766E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB8F0E8),
    onPrimaryContainer = Color(0xFF00201D),
    secondary = Color(0xFFB45309),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFDDB5),
    onSecondaryContainer = Color(0xFF2B1600),
    background = Color(0xFFFAFAF8),
    surface = Color(0xFFFAFAF8),
    onSurface = Color(0xFF1A1C1A),
    surfaceVariant = Color(0xFFE7E8E3),
    onSurfaceVariant = Color(0xFF444744),
)

/**
 * Sets the same roles as LightColors, so neither theme leaves a role at its default that the other
 * overrides.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF44CBB2),
    onPrimary = Color(0xFF003731),
    primaryContainer = Color(0xFF005146),
    onPrimaryContainer = Color(0xFF9DEEDF),
    secondary = Color(0xFFFFB96F),
    onSecondary = Color(0xFF482900),
    secondaryContainer = Color(0xFF673D00),
    onSecondaryContainer = Color(0xFFFFDDB5),
    background = Color(0xFF111616),
    surface = Color(0xFF111616),
    onSurface = Color(0xFFE2E3DF),
    surfaceVariant = Color(0xFF414340),
    onSurfaceVariant = Color(0xFFC1C8C2),
)

/**
 * Chosen when darkTheme is false, and also the local's fallback when no theme is provided.
 */
private val LightPlanColors = PlanSemanticColors(
    success = Color(0xFFD97706),
    warning = Color(0xFFB45309),
    successSurface = Color.White,
    onSuccessSurface = Color(0xFF8A6D1F),
    warningSurface = Color(0xFFFBF3DC),
    onWarningSurface = Color(0xFFC2410C),
    errorSurface = Color(0xFFFFF1E7),
)

/**
 * Chosen only when darkTheme is true.
 */
private val DarkPlanColors = PlanSemanticColors(
    success = Color(0xFFF59E0B),
    warning = Color(0xFFD97706),
    successSurface = Color(0xFF1F2937),
    onSuccessSurface = Color(0xFFF3D27A),
    warningSurface = Color(0xFF3A2E10),
    onWarningSurface = Color(0xFFFB923C),
    errorSurface = Color(0xFF431407),
)

/**
 * A static local suits values that rarely change: a new value recomposes the whole provided
 * subtree instead of tracking reads. The default applies when no RalneRiaTheme wraps the caller, so
 * previews and tests get the light palette.
 */
val LocalPlanSemanticColors: ProvidableCompositionLocal<PlanSemanticColors> =
    staticCompositionLocalOf { LightPlanColors }

@Composable
fun RalneRiaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both branches test the same darkTheme value, so the semantic palette and the Material scheme
    // always come from the same mode.
    CompositionLocalProvider(
        LocalPlanSemanticColors provides if (darkTheme) DarkPlanColors else LightPlanColors,
    ) {
        // Typography() gives the library's default type scale and is constructed again whenever
        // this function recomposes.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = Typography(),
            content = content,
        )
    }
}
