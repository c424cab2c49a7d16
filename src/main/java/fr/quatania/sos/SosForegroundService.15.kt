package fr.quatania.sos

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.SensorEventListener
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import fr.quatania.sos.bluetooth.ShellyBluPresenceTracker
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Instant
import org.json.JSONObject

// This file shows part of the class SosForegroundService: the telemetry building,
// permission and network state queries, and the check-in and status notifications.
// Members used here and declared in other parts:
//   getCriticalLocation(): CriticalLocationManager
//   vibrate(pattern: LongArray)
class SosForegroundService : Service(), SensorEventListener {
  companion object {
    const val ACTION_ESCORT_CHECK_IN_OK = "fr.quatania.sos.action.ESCORT_CHECK_IN_OK"
    const val ACTION_ESCORT_CHECK_IN_HELP = "fr.quatania.sos.action.ESCORT_CHECK_IN_HELP"
  }

  private var lastShockAt: Long? = null
  private var checkInNotificationShown = false
  private lateinit var store: SecureDeviceStore
  private var movementStatus: String? = null

  private fun buildTerminalTelemetry(): JSONObject {
    // The escort fix takes priority over any recent fix. With neither, accuracy is null and
    // gps_status becomes UNKNOWN, unless location is off.
    val fix = criticalLocation.latestEscortFix() ?: criticalLocation.peekRecentFix()
    val network = networkType()
    val dbm = signalDbm()
    val bluetoothManager = getSystemService(BluetoothManager::class.java)
    val bluetoothEnabled = bluetoothManager.adapter?.isEnabled == true
    val lastDetectedAt = store.bluButtonLastDetectedAt
    val shellyState = ShellyBluPresenceTracker.state(
      associated = !store.bluButtonAddress.isNullOrBlank(),
      bluetoothEnabled = bluetoothEnabled,
      lastSeenAt = lastDetectedAt,
      intervalMs = store.bluButtonBeaconIntervalMs
    )
    val accuracy = fix?.accuracy
    // A disabled location setting wins over any fix. Accuracy is in metres, so 45 gives MODERATE
    // and 30 gives RELIABLE.
    val gpsStatus = when {
      !isLocationEnabled() -> "DISABLED"
      accuracy == null -> "UNKNOWN"
      accuracy <= 30f -> "RELIABLE"
      accuracy <= 100f -> "MODERATE"
      else -> "UNRELIABLE"
    }
    // A null value passed to put removes the key, so JSONObject.NULL keeps nullable fields
    // present. movement_status is put directly, so it is left out while movementStatus is null.
    return JSONObject()
      .put("network_type", network)
      .put("signal_dbm", dbm ?: JSONObject.NULL)
      .put("signal_level", signalLevel(dbm))
      .put("gps_status", gpsStatus)
      .put("gps_accuracy", accuracy ?: JSONObject.NULL)
      .put(
        "bluetooth_state",
        when {
          // When there is no adapter, bluetoothEnabled is also false, so this check must come
          // first to report UNAVAILABLE instead of DISABLED.
          bluetoothManager.adapter == null -> "UNAVAILABLE"
          bluetoothEnabled -> "ENABLED"
          else -> "DISABLED"
        }
      )
      .put("shelly_state", shellyState)
      .put("shelly_last_seen", lastDetectedAt.takeIf { it > 0 }?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
      .put("shelly_battery", store.bluButtonBattery ?: JSONObject.NULL)
      .put("shelly_rssi", store.bluButtonRssi ?: JSONObject.NULL)
      .put("shelly_proximity", ShellyBluPresenceTracker.proximity(store.bluButtonRssi))
      .put("shelly_beacon_interval_ms", store.bluButtonBeaconIntervalMs ?: JSONObject.NULL)
      .put("shelly_beacon_enabled", store.bluBeaconEnabled)
      .put(
        "permissions",
        JSONObject()
          .put("microphone", permissionState(Manifest.permission.RECORD_AUDIO))
          .put("camera", permissionState(Manifest.permission.CAMERA))
          .put("location", locationPermissionState())
          .put("bluetooth", if (bluetoothEnabled) "ENABLED" else "DISABLED")
          .put("notifications", if (NotificationManagerCompat.from(this).areNotificationsEnabled()) "ENABLED" else "DISABLED")
      )
      .put("movement_status", movementStatus)
      .put("last_shock_at", lastShockAt?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
      .put("battery_level", batteryLevel() ?: JSONObject.NULL)
      .put("battery_charging", isBatteryCharging())
      .put("battery_optimization_active", isBatteryOptimizationActive())
      .put("timestamp", Instant.now().toString())
  }

  private fun permissionState(permission: String): String =
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) "ALLOWED" else "DENIED"

  private fun locationPermissionState(): String = when {
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED -> "DENIED"
    // Below Q a fine location grant also covers background access.
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> "ALWAYS"
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED -> "ALWAYS"
    else -> "WHILE_IN_USE"
  }

  /**
   * Any failure counts as disabled, which makes gps_status DISABLED.
   */
  private fun isLocationEnabled(): Boolean = runCatching {
    val locationManager = getSystemService("location") as android.location.LocationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      locationManager.isLocationEnabled
    } else {
      locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ||
        locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
    }
  }.getOrDefault(false)

  private fun signalDbm(): Int? = runCatching {
    // NetworkCapabilities.signalStrength needs Q. The return exits signalDbm, because runCatching
    // is inline.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
    val connectivity = getSystemService("connectivity") as android.net.ConnectivityManager
    val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return null
    // Int.MIN_VALUE means the strength is unspecified, so it is reported as null.
    capabilities.signalStrength.takeIf { it != Int.MIN_VALUE }
  }.getOrNull()

  /**
   * Checks run from the strongest signal down. For example, -90 fails -85 and meets -100, giving
   * MODERATE.
   */
  private fun signalLevel(dbm: Int?): String = when {
    dbm == null -> "UNKNOWN"
    dbm >= -70 -> "EXCELLENT"
    dbm >= -85 -> "GOOD"
    dbm >= -100 -> "MODERATE"
    dbm >= -115 -> "WEAK"
    else -> "CRITICAL"
  }

  private fun isBatteryCharging(): Boolean {
    // With a null receiver this only reads the sticky battery intent and registers nothing. A
    // missing extra gives -1, which counts as not charging.
    val status = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
  }

  private fun isBatteryOptimizationActive(): Boolean {
    val powerManager = getSystemService("power") as PowerManager
    return !powerManager.isIgnoringBatteryOptimizations(packageName)
  }

  private fun batteryLevel(): Int? {
    val batteryManager = getSystemService("batterymanager") as BatteryManager
    val value = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // Readings outside 0..100 are reported as null.
    return value.takeIf { it in 0..100 }
  }

  /**
   * Returns 0..23 in the device's default time zone.
   */
  private fun currentLocalHour(): Int =
    java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)

  /**
   * Only SecurityException is caught. No active network gives AUCUN.
   */
  private fun networkType(): String = try {
    val cm = getSystemService("connectivity") as android.net.ConnectivityManager
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "AUCUN"
    when {
      // Wi-Fi is tested first, so a network that also has cellular transport reports WIFI.
      caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
      caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> mobileNetworkGeneration()
      caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
      else -> "AUTRE"
    }
  } catch (_: SecurityException) {
    "INCONNU"
  }

  private fun mobileNetworkGeneration(): String {
    // dataNetworkType needs N. Any failure, such as a denied phone permission, falls back to
    // CELLULAIRE.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return "CELLULAIRE"
    return runCatching {
      val telephony = getSystemService(TelephonyManager::class.java)
      when (telephony.dataNetworkType) {
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT -> "2G"
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
        TelephonyManager.NETWORK_TYPE_LTE -> "4G"
        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        else -> "CELLULAIRE"
      }
    }.getOrDefault("CELLULAIRE")
  }

  private fun createChannel() {
    // Channels exist only from O. Older versions use the channel-less builder.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val channel = NotificationChannel("sos_protection", "Protection active", NotificationManager.IMPORTANCE_LOW)
    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
  }

  private fun showCheckInNotification(quiet: Boolean = false) {
    // The flag is set before posting, so it is already true if building or posting throws.
    checkInNotificationShown = true
    // Each action has its own request code and action string. FLAG_UPDATE_CURRENT on one therefore
    // never overwrites the other's intent. Recent Android requires FLAG_IMMUTABLE or FLAG_MUTABLE.
    val okPendingIntent = PendingIntent.getService(
      this,
      84051,
      Intent(this, SosForegroundService::class.java).setAction(ACTION_ESCORT_CHECK_IN_OK),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val helpPendingIntent = PendingIntent.getService(
      this,
      84052,
      Intent(this, SosForegroundService::class.java).setAction(ACTION_ESCORT_CHECK_IN_HELP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = AppNotificationSound.SAFE_CHECK.builder(this, store, quiet)
      .setContentTitle("Tout va bien ?")
      .setContentText("Confirmez votre situation pour poursuivre l'escorte.")
      .setSmallIcon(android.R.drawable.ic_dialog_alert)
      .setCategory(Notification.CATEGORY_ALARM)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setAutoCancel(false)
      .addAction(
        Notification.Action.Builder(
          android.graphics.drawable.Icon.createWithResource(this, android.R.drawable.checkbox_on_background),
          "TOUT VA BIEN",
          okPendingIntent
        ).build()
      )
      .addAction(
        Notification.Action.Builder(
          android.graphics.drawable.Icon.createWithResource(this, android.R.drawable.ic_dialog_alert),
          "BESOIN D'AIDE",
          helpPendingIntent
        ).build()
      )
      .build()
    // Id 8405 is separate from the status notification's 84, so both stay visible. Posting again
    // replaces the previous check-in.
    getSystemService(NotificationManager::class.java).notify(8405, notification)
    if (!quiet) {
      // The pattern is: no delay, buzz 300 ms, pause 180 ms, buzz 300 ms. Quiet mode skips it.
      vibrate(longArrayOf(0L, 300L, 180L, 300L))
    }
  }

  private fun updateNotification(text: String) {
    // Reusing id 84 updates the ongoing notification in place instead of adding a new one.
    getSystemService(NotificationManager::class.java).notify(84, notification(text))
  }

  private fun notification(text: String): Notification =
    notificationBuilder("sos_protection")
      .setContentTitle("FTD84 Protection active")
      .setContentText(text)
      .setSmallIcon(android.R.drawable.ic_dialog_alert)
      .setOngoing(true)
      .build()

  private fun notificationBuilder(channelId: String): Notification.Builder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelId) else Notification.Builder(this)
}
