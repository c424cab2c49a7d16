package fr.quatania.sos

import androidx.compose.runtime.MutableIntState

internal class ReperesSelectSafeZones(
    private val selectedSection: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Index 0 selects the zones section; ReperesSelectContacts sets 1.
        selectedSection.intValue = 0
    }

}
