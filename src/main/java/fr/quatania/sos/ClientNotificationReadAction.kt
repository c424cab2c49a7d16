/*
 * Binds the read callback to one notification, so invoking this no-argument action marks it read
 * by its id.
 */
package fr.quatania.sos

import fr.quatania.sos.network.MobileNotification

internal class ClientNotificationReadAction(
    private val onRead: (String) -> Unit,
    private val item: MobileNotification
) : () -> Unit {
    override fun invoke() {
        onRead(item.id)
    }
}
