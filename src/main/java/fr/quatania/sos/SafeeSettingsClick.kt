/*
 * Click handler that asks the callback to open the Safee Case settings page.
 */
package fr.quatania.sos

internal class SafeeSettingsClick(private val onOpen: (SettingsPage) -> Unit) : () -> Unit{
    override fun invoke() = onOpen(SettingsPage.SAFEE_CASE)
}
