/*
 * Click handler that asks the callback to open the return security settings page.
 */
package fr.quatania.sos

internal class ReturnSecurityClick(private val onOpen: (SettingsPage) -> Unit) : () -> Unit{
    override fun invoke() = onOpen(SettingsPage.RETURN_SECURITY)
}
