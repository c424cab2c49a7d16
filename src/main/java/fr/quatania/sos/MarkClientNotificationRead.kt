/*
 * Marks one notification as read on the server, then reloads the list without posting a system
 * notification, or shows the failure message.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi

internal suspend fun MainActivity.markClientNotificationRead(
    apiBaseUrl: String,
    token: String,
    notificationId: String,
) {
    runCatching {
        SosApi(apiBaseUrl).markNotificationRead(token, notificationId)
    }.onSuccess {
        refreshClientNotifications(showSystemNotification = false)
    }.onFailure { error ->
        snackbarHostState.showSnackbar("Lecture non synchronisee : ${error.message}")
    }
}
