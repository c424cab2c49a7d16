/*
 * Lays out the escort navigation screen, choosing from the box's constraints between two
 * arrangements. Wide landscape screens get the map beside a column of actions, and all other
 * screens get the map stacked above a row of actions. The map panel and the safety actions are
 * each wrapped once in a composable lambda that captures every passed-in value and state, so both
 * arrangements render the same content and differ only in the modifiers they pass. The 3D,
 * full-screen, data and recenter states belong to the caller and are passed through unchanged, and
 * the full-screen state goes to both the map and the actions.
 */
package fr.quatania.sos.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.EscortNavigationBoxContent(
    scale: Float,
    completionInProgress: Boolean,
    vigilance: Boolean,
    position: NavPoint?,
    destination: NavPoint?,
    progress: NavProgress?,
    gpsAvailable: Boolean,
    visible: Boolean,
    heading: String,
    instruction: String,
    arrow: ImageVector,
    status: String,
    distance: String,
    remaining: String,
    safetyMarginMinutes: Int,
    threeDState: MutableState<Boolean>,
    fullScreenState: MutableState<Boolean>,
    dataState: MutableState<EscortNavigationData?>,
    recenterState: MutableIntState,
    onPanic: () -> Unit,
    onFinish: () -> Unit
) {
    // The layout is wide only when the box is at least 600dp wide and wider than tall: 700x400dp
    // is wide, while 700x800dp and 600x600dp are not.
    val wideScreen = maxWidth >= 600.dp && maxWidth > maxHeight
    // Actions are laid out side by side only when there is enough width and no large font scaling
    val horizontalActions = maxWidth >= 420.dp && scale <= 1.15f
    // EscortMapPanel returns a composable that is invoked with the given modifier, so each
    // arrangement decides how the map is sized.
    val mapPanel = @Composable { modifier: Modifier ->
        EscortMapPanel(
            position = position,
            vigilance = vigilance,
            destination = destination,
            progress = progress,
            gpsAvailable = gpsAvailable,
            visible = visible,
            heading = heading,
            instruction = instruction,
            arrow = arrow,
            status = status,
            distance = distance,
            remaining = remaining,
            safetyMarginMinutes = safetyMarginMinutes,
            threeD = threeDState,
            fullScreen = fullScreenState,
            data = dataState,
            recenter = recenterState
        )(modifier)
    }

    // Completion in progress takes priority over vigilance, which takes priority over the default
    // title.
    val finishTitle = if (completionInProgress) "VALIDATION…" else if (vigilance) "JE SUIS EN SÉCURITÉ" else "TERMINER L’ESCORTE"

    val actions = @Composable { primaryModifier: Modifier, secondaryModifier: Modifier, horizontal: Boolean ->
        EscortSafetyActions(
            fullScreen = fullScreenState,
            onPanic = onPanic,
            finishTitle = finishTitle,
            onFinish = onFinish,
            completionInProgress = completionInProgress
        )(primaryModifier, secondaryModifier, horizontal)
    }

    if (wideScreen) {
        // The menu is 27% of the width, clamped to 170–240dp: 700dp gives 189dp, and 1000dp gives
        // 270dp, which clamps to 240dp.
        val menuWidth = (maxWidth * 0.27f).coerceIn(170.dp, 240.dp)
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The map takes all the width left after the fixed menu column and the 10dp spacing.
            mapPanel(Modifier.weight(1f).fillMaxHeight())
            Column(
                modifier = Modifier.width(menuWidth).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Both actions split the column height equally and are always passed false for
                // horizontal here, so they stack.
                actions(
                    Modifier.fillMaxWidth().weight(1f),
                    Modifier.fillMaxWidth().weight(1f),
                    false
                )
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            mapPanel(Modifier.fillMaxWidth().weight(1f))
            // IntrinsicSize.Min gives the row a finite height, so the two fillMaxHeight actions
            // match the taller one.
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The actions share the row width equally, and the horizontal flag comes from the
                // width and font-scale check above.
                actions(
                    Modifier.weight(1f).fillMaxHeight(),
                    Modifier.weight(1f).fillMaxHeight(),
                    horizontalActions
                )
            }
        }
    }
}
