package fr.quatania.sos

import androidx.compose.runtime.MutableIntState

internal class ReperesSelectContacts(
    private val selectedSection: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Index 1 selects the contacts section; ReperesSelectSafeZones sets 0.
        selectedSection.intValue = 1
    }

}
