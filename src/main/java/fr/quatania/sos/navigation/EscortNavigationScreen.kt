package fr.quatania.sos.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import fr.quatania.sos.appearanceColor
import fr.quatania.sos.lightAmber
import fr.quatania.sos.lightCanvas
import fr.quatania.sos.lightCard
import fr.quatania.sos.lightGreen
import fr.quatania.sos.lightMuted
import fr.quatania.sos.lightRed
import fr.quatania.sos.lightViolet

// Themed palette for the escort navigation screen: dark value first, light counterpart second.
private val Night
    /**
     * Getters rather than stored values, so each read picks up the current appearance; they can
     * only be read from composable code.
     */
    @Composable get() = appearanceColor(Color(0xFF080C1B), lightCanvas)

private val Panel
    /**
     * Alpha 0xF2 is 242/255, about 95% opaque, so the dark panel lets a little of what lies
     * beneath show through.
     */
    @Composable get() = appearanceColor(Color(0xF2131C2C), lightCard)

private val Purple
    @Composable get() = appearanceColor(Color(0xFF9684FF), lightViolet)

private val Soft
    @Composable get() = appearanceColor(Color(0xFFB8C2D2), lightMuted)

private val Green
    @Composable get() = appearanceColor(Color(0xFF20D66B), lightGreen)

private val Red
    @Composable get() = appearanceColor(Color(0xFFFF3B52), lightRed)

private val Amber
    @Composable get() = appearanceColor(Color(0xFFFFC247), lightAmber)
