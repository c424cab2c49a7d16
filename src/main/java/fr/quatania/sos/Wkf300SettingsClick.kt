/*
 * Click handler that asks the callback to open the WKF300 settings page.
 */
package fr.quatania.sos

internal class Wkf300SettingsClick(private val onOpen: (SettingsPage) -> Unit) : () -> Unit{
    override fun invoke() = onOpen(SettingsPage.WKF300)
}
