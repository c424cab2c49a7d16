/*
 * Archives one client notification through the API. On success it refreshes the activity's
 * notification list and confirms with a snackbar; on failure it shows the exception message.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi

suspend fun archiveClientNotification(
    activity: MainActivity,
    apiBaseUrl: String,
    token: String,
    notificationId: String
) {
    // runCatching routes any thrown exception to onFailure, so the caller never sees it.
    runCatching { SosApi(apiBaseUrl).archiveNotification(token, notificationId) }.onSuccess {
        activity.refreshClientNotifications(false)
        activity.snackbarHostState.showSnackbar("Notification archivee")
    }.onFailure {
        activity.snackbarHostState.showSnackbar("Archivage impossible : ${it.message}")
    }
}
