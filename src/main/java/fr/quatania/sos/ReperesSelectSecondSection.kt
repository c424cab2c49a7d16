/*
 * Click handler that selects the second section by setting selectedSection to 1.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableIntState

internal class ReperesSelectSecondSection(
    private val selectedSection: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        selectedSection.intValue = 1
    }

}
