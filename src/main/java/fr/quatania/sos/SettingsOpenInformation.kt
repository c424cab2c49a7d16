/*
 * Requests the INFORMATION settings page through onOpen each time it runs.
 */
package fr.quatania.sos

internal class SettingsOpenInformation(
    private val onOpen: (SettingsPage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.INFORMATION)
    }
}
