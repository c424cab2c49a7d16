package fr.quatania.sos

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * The app's theme: the light or dark palette that the appearance choice gives (SYSTEM follows the
 * system's dark mode), with the choice and its change callback provided to the screens below
 * (LocalAppearance, LocalLightAppearance, LocalSetAppearance).
 */
@Composable
fun SosAppTheme(
    appAppearance: AppAppearance,
    onAppAppearanceChange: (AppAppearance) -> Unit,
    content: @Composable () -> Unit,
) {
    SosAppThemeAppearance(appAppearance)
    val light = appAppearance.usesLightPalette()
    val colorScheme = if (light) {
        lightColorScheme(
            primary = LightViolet,
            background = LightCanvas,
            surface = LightCard,
            surfaceVariant = LightSubtle,
            onBackground = LightInk,
            onSurface = LightInk,
            onSurfaceVariant = LightMuted,
            outline = LightBorder,
            error = LightRed,
        )
    } else {
        darkColorScheme(
            primary = LightViolet,
            onPrimary = Color.White,
            background = Color(0xFF070B10),
            surface = Color(0xFF0A0F15),
            onBackground = Color.White,
            onSurface = Color.White,
        )
    }
    CompositionLocalProvider(
        LocalAppearance provides appAppearance,
        LocalLightAppearance provides light,
        LocalSetAppearance provides onAppAppearanceChange,
    ) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
