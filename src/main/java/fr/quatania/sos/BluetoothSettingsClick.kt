/*
 * Click handler that asks the callback to open the Bluetooth settings page.
 */
package fr.quatania.sos

internal class BluetoothSettingsClick(private val onOpen: (SettingsPage) -> Unit) : () -> Unit{
    override fun invoke() = onOpen(SettingsPage.BLUETOOTH)
}
