/*
 * Draws the two safety buttons: an immediate help alert and a finish action labelled with a
 * security code, each with its own modifier and a shared orientation. Each click handler is
 * wrapped with the shared full-screen state and remembered per state and callback instance.
 */
package fr.quatania.sos.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class EscortSafetyActions(
    private val fullScreen: MutableState<Boolean>,
    private val onPanic: () -> Unit,
    private val finishTitle: String,
    private val onFinish: () -> Unit,
    private val completionInProgress: Boolean
) {
    @Composable
    operator fun invoke(helpModifier: Modifier, finishModifier: Modifier, horizontal: Boolean) {
        // Rebuilt only when the full-screen state or the panic callback instance changes, so a
        // fresh lambda on each recomposition recreates it.
        val onHelp = remember(fullScreen, onPanic) { SafetyActionsOnPanic(onPanic, fullScreen) }
        SafetyAction(
            "BESOIN D’AIDE", "Alerte immédiate", Icons.Default.Warning, Red,
            danger = true, onClick = onHelp, modifier = helpModifier, horizontal = horizontal
        )
        val onFinishAction = remember(fullScreen, onFinish) { SafetyActionsOnFinish(onFinish, fullScreen) }
        // Disabled while completion is in progress, which blocks repeated finish taps.
        SafetyAction(
            finishTitle, "Code de sécurité", Icons.Default.Lock, Soft,
            danger = false, onClick = onFinishAction, modifier = finishModifier,
            enabled = !completionInProgress, horizontal = horizontal
        )
    }
}
