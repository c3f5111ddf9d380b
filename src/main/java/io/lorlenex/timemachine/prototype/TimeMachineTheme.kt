/*
 * Wraps composable content in a Material 3 light theme built from five named brand colours and a
 * sans-serif type scale. The colour scheme and typography are built inside the composable on each
 * call and then handed straight to MaterialTheme. Descendants read them through
 * MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package io.lorlenex.timemachine.prototype

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * These colours are public top-level values, so other code can use them outside the theme;
 * Graphite is the on-colour for containers, background and surface.
 */
val Graphite = Color(0xFF242A2E)
val Teal = Color(0xFF006B54)
val Copper = Color(0xFFAE473E)
val Steel = Color(0xFF526978)
val Paper = Color(0xFFF5F7FA)

@Composable
fun TimeMachineTheme(content: @Composable () -> Unit) {
    // Roles not set here keep lightColorScheme defaults, so tertiary gets no matching onTertiary
    // override.
    val scheme = lightColorScheme(
        primary = Teal, onPrimary = Color.White, primaryContainer = Color(0xFFDCEFE8), onPrimaryContainer = Graphite,
        secondary = Copper, onSecondary = Color.White, secondaryContainer = Color(0xFFFBE7E4), onSecondaryContainer = Graphite,
        tertiary = Steel, background = Paper, onBackground = Graphite, surface = Paper,
        onSurface = Graphite, surfaceVariant = Color(0xFFE6ECF0), onSurfaceVariant = Color(0xFF4C5A63),
        error = Color(0xFFAC3029), outline = Color(0xFF75848D), outlineVariant = Color(0xFFCED8DF),
    )
    // Every listed style is copied from this base, so each one gets zero letter spacing in place
    // of Material's per-style tracking.
    val sans = TextStyle(fontFamily = FontFamily.SansSerif, letterSpacing = 0.sp)
    // Styles not passed here, such as the display sizes, keep Material defaults; line height is
    // set per style, for example bodyLarge at 16sp to 24sp.
    val typography = Typography(
        headlineMedium = sans.copy(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp),
        headlineSmall = sans.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp),
        titleLarge = sans.copy(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp),
        titleMedium = sans.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp),
        titleSmall = sans.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
        bodyLarge = sans.copy(fontSize = 16.sp, lineHeight = 24.sp),
        bodyMedium = sans.copy(fontSize = 14.sp, lineHeight = 21.sp),
        bodySmall = sans.copy(fontSize = 12.sp, lineHeight = 18.sp),
        labelLarge = sans.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
        labelMedium = sans.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
        labelSmall = sans.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp),
    )
    // The scheme argument is positional and binds to colorScheme, the first parameter.
    MaterialTheme(scheme, typography = typography, content = content)
}
