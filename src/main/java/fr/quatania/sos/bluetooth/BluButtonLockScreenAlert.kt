package fr.quatania.sos.bluetooth

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import fr.quatania.sos.AppNotificationSound
import fr.quatania.sos.storage.SecureDeviceStore

/**
 * Notifications shown over the lock screen for the Bluetooth button: one per press, however many
 * copies of its frame the scanners receive, and the outcome of the action the press started.
 */
object BluButtonLockScreenAlert {
    private const val PRESS_NOTIFICATION_ID = 8406
    private const val RESULT_NOTIFICATION_ID = 8407
    private const val ACTION_BLU_BUTTON_DETECTED = "fr.quatania.sos.action.BLU_BUTTON_DETECTED"
    // Frames without a packet id count as one press within this window.
    private const val NO_PACKET_ID_WINDOW_MS = 2_000L

    /**
     * Posts the press alert unless this press was already alerted (same packet id as the last
     * alert, or within 2 s of it without a packet id). Returns true when the alert was posted.
     */
    fun notifyOnce(context: Context, advertisement: ShellyBluAdvertisement): Boolean {
        val press = advertisement.buttonPress ?: return false
        val store = SecureDeviceStore(context)
        val packetId = advertisement.packetId
        val repeated = if (packetId != null) {
            packetId == store.bluButtonLastAlertPacketId
        } else {
            advertisement.detectedAt - store.bluButtonLastAlertAt < NO_PACKET_ID_WINDOW_MS
        }
        if (repeated) return false
        store.bluButtonLastAlertPacketId = packetId
        store.bluButtonLastAlertAt = advertisement.detectedAt
        val notification = AppNotificationSound.BLUETOOTH_PROMPT.builder(context, store)
            .setContentTitle("Bouton Bluetooth")
            .setContentText("${pressLabel(press)} détecté")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .apply { openApp(context, ACTION_BLU_BUTTON_DETECTED)?.let { setContentIntent(it).setFullScreenIntent(it, true) } }
            .build()
        context.getSystemService(NotificationManager::class.java).notify(PRESS_NOTIFICATION_ID, notification)
        return true
    }

    /** Tells the user, screen locked or not, what the press led to. */
    fun notifyActionResult(context: Context, title: String, detail: String) {
        val notification = AppNotificationSound.BLUETOOTH_CONFIRMATION.builder(context, SecureDeviceStore(context))
            .setContentTitle(title)
            .setContentText(detail)
            .setStyle(Notification.BigTextStyle().bigText(detail))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .apply { openApp(context, null)?.let { setContentIntent(it) } }
            .build()
        context.getSystemService(NotificationManager::class.java).notify(RESULT_NOTIFICATION_ID, notification)
    }

    /** The app's launch activity; a non-null action replaces its launcher action. */
    private fun openApp(context: Context, action: String?): PendingIntent? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        action?.let { intent.setAction(it) }
        return PendingIntent.getActivity(
            context,
            if (action == null) RESULT_NOTIFICATION_ID else PRESS_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun pressLabel(press: ShellyButtonPress): String = when (press) {
        ShellyButtonPress.SINGLE_PRESS -> "Appui simple"
        ShellyButtonPress.DOUBLE_PRESS -> "Double appui"
        ShellyButtonPress.TRIPLE_PRESS -> "Triple appui"
        ShellyButtonPress.LONG_PRESS -> "Appui long"
    }
}
