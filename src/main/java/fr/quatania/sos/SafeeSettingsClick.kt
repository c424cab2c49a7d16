package fr.quatania.sos

/**
 * Binds the Safee Case page so the click needs no argument.
 */
private class SafeeSettingsClick(private val onOpen: (SettingsPage) -> Unit) : () -> Unit{
    override fun invoke() = onOpen(SettingsPage.SAFEE_CASE)
}
