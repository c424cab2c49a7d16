package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableIntState

/**
 * Each call bumps the shared recentre counter; the map reads any new value as a recentre request.
 */
internal class MapPanelRecenterAction(private val recenter: MutableIntState) : () -> Unit {
    override fun invoke() {
        recenter.intValue = recenter.intValue + 1
    }
}
