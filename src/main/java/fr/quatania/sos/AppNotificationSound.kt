/*
 * Builds notifications for each kind of alert the app posts, sending each to either a sounding or
 * a silent notification channel. builder() decides silence from the caller's flag and the
 * SecureDeviceStore settings, then gets the channel id from ensureChannel, which registers the
 * channel on first use on Android O and later. openAndroidSettings() opens the system page for the
 * sounding channel, creating it first. ensureChannel never updates an existing channel, so edits
 * to these properties only reach channels not yet created on a device.
 */
package fr.quatania.sos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import fr.quatania.sos.storage.SecureDeviceStore

/**
 * Each entry has two channel ids, because a channel's sound is set when it is created; vibration
 * and alarmTone only shape a newly created channel.
 */
enum class AppNotificationSound(
    val title: String,
    private val channel: String,
    private val silentChannel: String,
    private val channelName: String,
    private val importance: Int,
    private val vibration: Boolean = false,
    private val alarmTone: Boolean = false,
) {
    SAFE_CHECK("Demande SafeCheck", "escort_check_in", "escort_check_in_silent", "Vérification escorte", NotificationManager.IMPORTANCE_HIGH),
    CENTER("Messages du centre", "client_messages", "client_messages_silent", "Messages du centre", NotificationManager.IMPORTANCE_DEFAULT),
    ESCORT_END("Fin d’escorte", "escort_completion", "escort_completion_silent", "Escorte", NotificationManager.IMPORTANCE_DEFAULT),
    BLUETOOTH_PROMPT("Demande de confirmation Bluetooth", "blu_safety_alert", "blu_safety_alert_silent", "Bouton de sécurité", NotificationManager.IMPORTANCE_HIGH, vibration = true),
    BLUETOOTH_CONFIRMATION(
        "Confirmation d’action Bluetooth",
        "blu_action_confirmation_v2",
        "blu_action_confirmation_silent_v1",
        "Confirmation bouton de sécurité",
        NotificationManager.IMPORTANCE_HIGH,
        vibration = true,
        alarmTone = true,
    ),
    WKF300(
        "Ouverture du direct WKF300",
        "wkf300_live_launch",
        "wkf300_live_launch_silent",
        "Live WKF300",
        NotificationManager.IMPORTANCE_HIGH,
        vibration = true,
        alarmTone = true,
    );

    fun builder(context: Context, store: SecureDeviceStore, quiet: Boolean = false): Notification.Builder {
        // Any one of the three conditions makes the notification silent, so the per-sound setting
        // cannot override app-wide silent mode.
        val silent = quiet || store.appSilentModeEnabled || !store.notificationSoundEnabled(this)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, ensureChannel(context, silent))
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        // Before O there are no channels, so clearing the builder's sound is what silences it
        // there.
        if (silent) builder.setSound(null)
        return builder
    }

    fun openAndroidSettings(context: Context) {
        // Per-channel settings pages exist only from O onwards, so older versions do nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // The channel is created first so the settings page has a channel to show; it is always
        // the sounding one.
        val id = ensureChannel(context, silent = false)
        context.startActivity(
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, id),
        )
    }

    @Suppress("DEPRECATION")
    private fun ensureChannel(context: Context, silent: Boolean): String {
        val id = if (silent) silentChannel else channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // An existing channel is reused unchanged.
            if (manager.getNotificationChannel(id) == null) {
                val notificationChannel = NotificationChannel(id, channelName, importance)
                if (vibration) {
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                    notificationChannel.enableVibration(true)
                }
                if (alarmTone) {
                    // The pattern waits 0 ms, vibrates 300 ms, pauses 150 ms and vibrates 500 ms.
                    notificationChannel.vibrationPattern = longArrayOf(0, 300, 150, 500)
                }
                // Silent takes precedence over alarmTone; a sounding channel without alarmTone
                // keeps the system default sound.
                if (silent) {
                    notificationChannel.setSound(null, null)
                } else if (alarmTone) {
                    notificationChannel.setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                }
                manager.createNotificationChannel(notificationChannel)
            }
        }
        return id
    }
}
