/*
 * Requests the DEVELOPER settings page through onOpen each time it runs.
 */
package fr.quatania.sos

internal class SettingsOpenDeveloper(
    private val onOpen: (SettingsPage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.DEVELOPER)
    }
}
