/*
 * Click handler that selects the first section by setting selectedSection to 0.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableIntState

internal class ReperesSelectFirstSection(
    private val selectedSection: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        selectedSection.intValue = 0
    }

}
