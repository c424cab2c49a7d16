/*
 * Defines three appearance modes and the composition locals that pass down the chosen mode,
 * whether light colors apply, and a callback to change the mode. appearanceColor reads
 * LocalLightAppearance to choose between a dark and a light color, and AppInk and TextSoft build
 * on it. AppearanceSelector reads the mode and the setter from the locals and shows one chip per
 * mode.
 */
package fr.quatania.sos

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

enum class AppAppearance(
    val label: String,
) {
    SYSTEM("Système"),
    LIGHT("Clair"),
    DARK("Sombre"),
    ;

    /**
     * SYSTEM follows isSystemInDarkTheme, so its result can change when the system theme changes
     * while the app runs.
     */
    @Composable
    internal fun usesLightPalette(): Boolean =
        when (this) {
            SYSTEM -> !isSystemInDarkTheme()
            LIGHT -> true
            DARK -> false
        }
}

/**
 * Defaults to false, so without a provider every appearanceColor call returns its dark argument.
 */
val LocalLightAppearance = compositionLocalOf { false }

val LocalAppearance = compositionLocalOf { AppAppearance.SYSTEM }

/**
 * The default callback does nothing, so the chips change nothing unless an ancestor provides a
 * real setter.
 */
val LocalSetAppearance = compositionLocalOf<(AppAppearance) -> Unit> { {} }

val LightCanvas = Color(0xFFF0F3F9)
val LightCard = Color.White
val LightSubtle = Color(0xFFE7ECF6)
val LightBorder = Color(0xFFD0D8E7)
val LightInk = Color(0xFF121F39)
val LightMuted = Color(0xFF495873)
val LightViolet = Color(0xFF5436C8)
val LightGreen = Color(0xFF12683E)
val LightRed = Color(0xFFB21631)
val LightAmber = Color(0xFF805000)

/**
 * For example, AppInk gets onSurface when the light flag is true and White otherwise.
 */
@Composable
fun appearanceColor(
    dark: Color,
    light: Color,
): Color = if (LocalLightAppearance.current) light else dark

val AppInk: Color
    @Composable
    get() = appearanceColor(Color.White, MaterialTheme.colorScheme.onSurface)

/** Secondary text: hints and captions. */
val TextSoft: Color
    @Composable
    get() = appearanceColor(Color(0xFF9EAAB5), LightMuted)

@Composable
fun AppearanceSelector() {
    val appearance = LocalAppearance.current
    val setAppearance = LocalSetAppearance.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips follow declaration order, and only the one equal to the current mode is selected.
        AppAppearance.entries.forEach { option ->
            FilterChip(
                selected = appearance == option,
                onClick = { setAppearance(option) },
                label = { Text(option.label, maxLines = 1) },
                colors =
                    FilterChipDefaults.filterChipColors(
                        selectedContainerColor = LightViolet,
                        selectedLabelColor = Color.White,
                    ),
            )
        }
    }
}
