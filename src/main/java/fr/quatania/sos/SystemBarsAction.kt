/*
 * Builds a callback that switches the activity window's status and navigation bars between light
 * and dark icons and colors.
 */
package fr.quatania.sos

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat

internal fun systemBarsAction(
    activity: MainActivity,
    light: Boolean,
): () -> Unit = {
    val systemBars = WindowCompat.getInsetsController(
        activity.window,
        activity.window.decorView,
    )
    systemBars.isAppearanceLightStatusBars = light
    systemBars.isAppearanceLightNavigationBars = light
    activity.window.statusBarColor = if (light) LightCanvas.toArgb() else Color(0xFF070B10).toArgb()
    activity.window.navigationBarColor = if (light) LightCard.toArgb() else Color(0xFF0A0F15).toArgb()
}
