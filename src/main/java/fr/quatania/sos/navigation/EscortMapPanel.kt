/*
 * Renders the escort map card from fixed route values plus shared mutable states for 3D mode, full
 * screen, fetched navigation data and a recenter counter. The invoke composable reads these
 * states, which makes it recompose when they change. It then builds vigilance-aware labels and
 * passes everything to NavigationMapCard, with click callbacks that write back into the same
 * states. The card is always shown in its non-full-screen mode here.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

internal class EscortMapPanel(
    private val position: NavPoint?,
    private val vigilance: Boolean,
    private val destination: NavPoint?,
    private val progress: NavProgress?,
    private val gpsAvailable: Boolean,
    private val visible: Boolean,
    private val heading: String,
    private val instruction: String,
    private val arrow: ImageVector,
    private val status: String,
    private val distance: String,
    private val remaining: String,
    private val safetyMarginMinutes: Int,
    private val threeD: MutableState<Boolean>,
    private val fullScreen: MutableState<Boolean>,
    private val data: MutableState<EscortNavigationData?>,
    private val recenter: MutableIntState
) {
    @Composable
    operator fun invoke(panelModifier: Modifier) {
        val navigationData = data.value
        // In vigilance mode the card gets a null destination even when one is set.
        val activeDestination = if (vigilance) null else destination
        val isThreeD = threeD.value
        val recenterRequest = recenter.intValue
        // Vigilance replaces both the ETA and the margin text with the fixed label, so
        // safetyMarginMinutes is ignored then; otherwise 15 becomes "15 min".
        val destinationLabel = if (vigilance) "Actif" else remaining
        val marginLabel = if (vigilance) "Actif" else "$safetyMarginMinutes min"
        // Callbacks are remembered so the card keeps stable instances across recompositions; the
        // recenter one has no key, so it keeps the first recenter state it was built with.
        val onThreeDToggle = remember(threeD) { MapPanelToggleThreeD(threeD) }
        val onRecenter = remember { MapPanelRecenterAction(recenter) }
        val onFullScreen = remember(fullScreen) { MapPanelFullScreenAction(fullScreen) }
        NavigationMapCard(
            modifier = panelModifier,
            data = navigationData,
            position = position,
            destination = activeDestination,
            progress = progress,
            gpsAvailable = gpsAvailable,
            lifecycleActive = visible,
            threeD = isThreeD,
            recentreToken = recenterRequest,
            title = heading,
            hint = instruction,
            icon = arrow,
            status = status,
            distance = distance,
            eta = destinationLabel,
            safetyMarginMinutes = marginLabel,
            onToggle3D = onThreeDToggle,
            onRecentre = onRecenter,
            onFullScreen = onFullScreen,
            fullScreenMode = false
        )
    }
}
