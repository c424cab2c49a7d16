/*
 * Posts a local notification when an escort ends. It builds a tap action that reopens the main
 * activity, gets a builder from the ESCORT_END sound entry using the secure store, adds the title
 * and text, and posts the result under one fixed id.
 */
package fr.quatania.sos

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import fr.quatania.sos.storage.SecureDeviceStore

/** Notification locale affichée quand une escorte est terminée. */
object EscortCompletionNotifier {
    /**
     * A fixed id means each call replaces the previous completion notification rather than adding
     * another.
     */
    private const val NOTIFICATION_ID = 8404

    fun notify(
        context: Context,
        message: String = escortCompletionMessage(),
        title: String = "Escorte terminée"
    ) {
        val secureStore = SecureDeviceStore(context)
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // Targets the activity by class name. Single-top plus clear-top reuse a running instance
        // instead of stacking a new one.
        val launchIntent = Intent().setClassName(context, "fr.quatania.sos.MainActivity").apply {
            setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls share one PendingIntent,
        // whose contents are updated each time.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The builder comes from the ESCORT_END entry with the secure store. Content, style and
        // tap action are layered on top of it.
        val notification = AppNotificationSound.ESCORT_END.builder(
            context,
            secureStore
        )
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setSmallIcon(android.R.drawable.checkbox_on_background)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
}
