/*
 * A zero-argument callback that asks the tab opener to switch to the escort tab.
 */
package fr.quatania.sos

internal class OpenEscortTabAction(
    private val openTab: (MainAppTab) -> Unit,
) : () -> Unit {
    override fun invoke() = openTab(MainAppTab.ESCORT)
}
