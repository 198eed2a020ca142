/*
 * Supplies one fixed light Material 3 theme for the app. Private color constants feed a single
 * lightColorScheme, the typography is built from the library's default Typography, and a Shapes
 * set completes it; ZalvozaTheme passes all three to MaterialTheme. Composables inside its content
 * read them through MaterialTheme.colorScheme, typography and shapes. No dark or dynamic scheme is
 * chosen, so the palette never changes with system settings. ZShape and ZShapeBig are public so
 * callers can reuse the 8 and 12 dp radii directly.
 */
package com.telvonex.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Color palette
private val Canvas = Color(0xFFFAF9F5)             // #faf9f5 — background / surface
/**
 * These palette values are private, so other code reaches them only through the roles they fill in
 * ZColors.
 */
private val SurfaceSoft = Color(0xFFF5F0E8)        // #f5f0e8
private val SurfaceCard = Color(0xFFEFE9DE)        // #efe9de
/**
 * SurfaceCreamStrong fills primaryContainer, surfaceContainerHighest and surfaceDim, so changing
 * it moves all three roles together.
 */
private val SurfaceCreamStrong = Color(0xFFE8E0D2) // #e8e0d2
/**
 * Coral serves as both primary and surfaceTint, so elevated tonal surfaces are tinted toward the
 * same accent as primary buttons.
 */
private val Coral = Color(0xFFCC785C)              // #cc785c — primary accent
private val Ink = Color(0xFF141413)                // #141413
private val Body = Color(0xFF3D3D3A)               // #3d3d3a — default body text
private val BodyStrong = Color(0xFF252523)         // #252523
private val Muted = Color(0xFF6C6A64)              // #6c6a64 — secondary text
/**
 * Hairline becomes outline and HairlineSoft becomes outlineVariant, which is what outlined
 * components and dividers draw with by default.
 */
private val Hairline = Color(0xFFE6DFD8)           // #e6dfd8 — outlines
private val HairlineSoft = Color(0xFFEBE6DF)       // #ebe6df — subtle outlines

// Shape — small radii
val ZShape = RoundedCornerShape(8.dp)
/**
 * ZShapeBig repeats the medium radius of ZShapes and ZShape repeats the small one; editing either
 * place does not update the other.
 */
val ZShapeBig = RoundedCornerShape(12.dp)
private val ZShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp)
)

/**
 * Canvas backs background, surface and surfaceBright, so those three roles always match. The
 * surfaceContainer roles step from Lowest to Highest through progressively stronger cream tones.
 */
private val ZColors = lightColorScheme(
    // Primary brand (Coral)
    primary = Coral,
    onPrimary = Color.White,
    primaryContainer = SurfaceCreamStrong,
    onPrimaryContainer = BodyStrong,

    // Secondary
    secondary = Body,
    onSecondary = Color.White,
    secondaryContainer = SurfaceCard,
    onSecondaryContainer = BodyStrong,

    // Tertiary (teal)
    tertiary = Color(0xFF5DB8A6),
    onTertiary = Ink,
    tertiaryContainer = Color(0xFFDDEDE8),
    onTertiaryContainer = Ink,

    // Background & surfaces
    background = Canvas,
    onBackground = Ink,
    surface = Canvas,
    onSurface = Body,
    surfaceBright = Canvas,
    surfaceContainer = Color(0xFFF2EDE4),
    surfaceContainerHigh = SurfaceCard,
    surfaceContainerHighest = SurfaceCreamStrong,
    surfaceContainerLow = SurfaceSoft,
    surfaceContainerLowest = Color(0xFFFFFDF9),
    surfaceDim = SurfaceCreamStrong,
    surfaceVariant = SurfaceSoft,
    onSurfaceVariant = Muted,

    // Inverse
    inverseSurface = Color(0xFF181715),
    inverseOnSurface = Canvas,
    inversePrimary = Color(0xFFEBA98F),  // lifted coral

    // Error
    error = Color(0xFFC64545),
    onError = Color.White,
    errorContainer = Color(0xFFF8E5E0),
    onErrorContainer = Color(0xFF5B211E),

    // Outlines & shell
    outline = Hairline,
    outlineVariant = HairlineSoft,
    scrim = Color(0x66000000),
    surfaceTint = Coral
)

/**
 * Evaluated once when the file's properties are initialised, and then shared by every ZalvozaTheme
 * call.
 */
private val ZTypography = run {
    val base = Typography()
    // Each style copies its default and replaces only family, weight, letter spacing or line
    // height, so font sizes stay at the library defaults. For example, bodyLarge keeps its default
    // size, but its line height becomes 26.sp.
    base.copy(
        // Display — serif, tightened letter spacing
        displayLarge = base.displayLarge.copy(
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Serif,
            letterSpacing = (-1).sp
        ),
        displayMedium = base.displayMedium.copy(
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Serif,
            letterSpacing = (-0.5).sp
        ),
        displaySmall = base.displaySmall.copy(
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Serif,
            letterSpacing = (-0.3).sp
        ),

        // Headlines — serif
        headlineLarge = base.headlineLarge.copy(
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Serif,
            letterSpacing = (-0.3).sp
        ),
        headlineMedium = base.headlineMedium.copy(
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Serif
        ),
        headlineSmall = base.headlineSmall.copy(
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Serif
        ),

        // Titles — sans-serif medium
        titleLarge = base.titleLarge.copy(
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif
        ),
        titleMedium = base.titleMedium.copy(
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif
        ),
        titleSmall = base.titleSmall.copy(
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif
        ),

        // Body — sans-serif, generous line height
        bodyLarge = base.bodyLarge.copy(
            fontFamily = FontFamily.SansSerif,
            lineHeight = 26.sp
        ),
        bodyMedium = base.bodyMedium.copy(
            fontFamily = FontFamily.SansSerif,
            lineHeight = 24.sp
        ),
        bodySmall = base.bodySmall.copy(
            fontFamily = FontFamily.SansSerif,
            lineHeight = 21.sp
        ),

        // Labels — sans-serif
        labelLarge = base.labelLarge.copy(fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif),
        labelMedium = base.labelMedium.copy(fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif),
        labelSmall = base.labelSmall.copy(fontFamily = FontFamily.SansSerif)
    )
}

/**
 * Content must be placed inside this call for MaterialTheme lookups to resolve to this palette,
 * typography and these shapes rather than the library defaults.
 */
@Composable
fun ZalvozaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ZColors,
        typography = ZTypography,
        shapes = ZShapes,
        content = content
    )
}
