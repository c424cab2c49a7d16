/*
 * Requests the ACCOUNT settings page through onOpen each time it runs.
 */
package fr.quatania.sos

internal class SettingsOpenAccount(
    private val onOpen: (SettingsPage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.ACCOUNT)
    }
}
