/*
 * Turns device status into a protection score out of 100, with the points for each item. Battery
 * and GPS accuracy are banded, and network and centre score all or nothing. Siren points count
 * only when a siren is associated; otherwise the 85-point core is scaled to 100.
 */
package fr.quatania.sos

import kotlin.math.roundToInt

fun calculateProtectionScore(
    batteryLevel: Int?,
    gpsAvailable: Boolean,
    gpsAccuracyMeters: Float?,
    networkConnected: Boolean,
    centerConnected: Boolean,
    bluetoothAssociated: Boolean,
    bluetoothDetected: Boolean
): ProtectionScore {
    val battery = batteryLevel?.coerceIn(0, 100)
    val batteryPoints = when {
        battery == null -> 0
        battery >= 60 -> 15
        // Linear from 7 at 20% to 15 at 60%, so 40% gives 7 + 20*8/40 = 11; below 20% it runs from
        // 0 to 7.
        battery >= 20 -> (7f + (battery - 20) * 8f / 40f).roundToInt()
        else -> (battery * 7f / 20f).roundToInt()
    }
    val gpsPoints = when {
        !gpsAvailable -> 0
        // GPS on but with no accuracy reading scores a middle 15.
        gpsAccuracyMeters == null -> 15
        gpsAccuracyMeters <= 20f -> 25
        gpsAccuracyMeters <= 50f -> 22
        gpsAccuracyMeters <= 100f -> 17
        gpsAccuracyMeters <= 250f -> 10
        else -> 5
    }
    val networkPoints = if (networkConnected) 20 else 0
    val centerPoints = if (centerConnected) 25 else 0
    val sirenPoints = when {
        // A detected siren outranks one that is only associated.
        bluetoothDetected -> 15
        bluetoothAssociated -> 7
        else -> 0
    }
    val coreMaximum = 85
    // For example, 11 + 22 + 20 + 25 = 78 with no associated siren scales to 78*100/85 ≈ 91.76,
    // which rounds to 92.
    val corePoints = batteryPoints + gpsPoints + networkPoints + centerPoints
    // Without an associated siren, the core points are scaled up to a 100-point score.
    val total = if (bluetoothAssociated) corePoints + sirenPoints
    else (corePoints * 100f / coreMaximum).roundToInt()
    return ProtectionScore(total, batteryPoints, gpsPoints, networkPoints, centerPoints, sirenPoints)
}

/**
 * A protection score out of 100 and the points behind it (battery /15, GPS /25, network /20,
 * centre /25, alarm button /15).
 */
data class ProtectionScore(
    val total: Int,
    val battery: Int,
    val gps: Int,
    val network: Int,
    val center: Int,
    val siren: Int,
)
