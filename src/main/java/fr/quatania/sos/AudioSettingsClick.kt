/*
 * Click handler that asks the callback to open the audio settings page.
 */
package fr.quatania.sos

internal class AudioSettingsClick( private val onOpen: (SettingsPage) -> Unit)  : () -> Unit{
    override fun invoke() = onOpen(SettingsPage.AUDIO)
}
