/*
 * Binds the archive callback to one notification, so invoking this no-argument action archives it
 * by its id.
 */
package fr.quatania.sos

import fr.quatania.sos.network.MobileNotification

internal class ClientNotificationArchiveAction(
    private val onArchive: (String) -> Unit,
    private val item: MobileNotification
) : () -> Unit {
    override fun invoke() {
        onArchive(item.id)
    }
}
