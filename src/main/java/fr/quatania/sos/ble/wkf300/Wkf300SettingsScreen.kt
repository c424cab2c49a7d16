/*
 * Renders the WKF300 settings screen from a Wkf300Snapshot, a scanning flag and a list of scan
 * results, all supplied by the caller. Besides scroll position, the only value the screen reads on
 * its own is the battery-optimisation exemption, taken from PowerManager during composition. Every
 * user action is passed back through a callback: back, scan, associate, forget, per-profile
 * toggle, Ajax panic toggle and Ajax setup. The caller must therefore publish a new snapshot or
 * list before the screen changes. Private helpers supply the shared card, switch row, label/value
 * row and detected-device row, and turn connection states and timestamps into French labels.
 */
package fr.quatania.sos.ble.wkf300

import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Stateless entry point: switches and buttons only report intent, so a Switch keeps showing the
 * snapshot value until the caller feeds back an updated snapshot.
 */
@Composable
fun Wkf300SettingsScreen(
    snapshot: Wkf300Snapshot,
    scanning: Boolean,
    discoveredDevices: List<Wkf300ScanResult>,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onAssociate: (Wkf300ScanResult) -> Unit,
    onForget: (String) -> Unit,
    onProfileEnabledChange: (String, Boolean) -> Unit,
    onAjaxPanicEnabledChange: (Boolean) -> Unit,
    onOpenAjaxSettings: () -> Unit,
) {
    // The platform context is needed both for the battery query and to launch the system settings
    // intents from the button below.
    val context = LocalContext.current
    val powerManager = context.getSystemService(PowerManager::class.java)
    // Read directly rather than held in Compose state, so this flag is re-evaluated only when the
    // composable recomposes for some other reason, such as a new snapshot.
    val batteryUnrestricted = powerManager.isIgnoringBatteryOptimizations(context.packageName)

    // Padding is applied after verticalScroll, so the 18dp inset scrolls with the content instead
    // of staying fixed at the edges; cards are spaced 14dp apart.
    Column(
        modifier = Modifier
            .background(Color(0xFF070B10))
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = Color.White)
            }
            Spacer(Modifier.width(6.dp))
            Column {
                Text("WKF300", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text("Advertising Eddystone UID", color = WkfTextSoft, fontSize = 13.sp)
            }
        }

        WkfCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = Color(0xFF67D391))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("WKF300 commande par dashboard", color = Color.White, fontWeight = FontWeight.Bold)
                    Text("Le centre active ou desactive ce module pour ce client.", color = WkfTextSoft, fontSize = 12.sp)
                }
            }
            HorizontalDivider(color = WkfDivider)
            // The connection state enum is mapped to a fixed French label by connectionLabel, so
            // new states must be added there.
            WkfInfo("Etat", connectionLabel(snapshot.connectionState))
        }

        WkfCard {
            // The subtitle text is chosen from the same ajaxPanicEnabled flag that drives the
            // switch, so both always describe the snapshot's current value.
            WkfSwitchRow(
                title = "Envoyer Panic Ajax",
                subtitle = if (snapshot.ajaxPanicEnabled) {
                    "WKF300 declenche aussi Ajax avec GPS si disponible"
                } else {
                    "Desactive: WKF300 garde seulement le SOS SafeReturn"
                },
                checked = snapshot.ajaxPanicEnabled,
                onCheckedChange = onAjaxPanicEnabledChange,
            )
            Button(
                onClick = onOpenAjaxSettings,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF26394A),
                ),
            ) { Text("Configurer le compte Ajax") }
            Text(
                "Ajax reste lie au WKF300 SafeReturn et reste desactivable ici.",
                color = WkfTextSoft,
                fontSize = 12.sp,
            )
        }

        WkfCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (batteryUnrestricted) Icons.Default.CheckCircle else Icons.Default.Warning,
                    contentDescription = null,
                    tint = if (batteryUnrestricted) Color(0xFF67D391) else Color(0xFFFFB55A),
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Ecran eteint", color = Color.White, fontWeight = FontWeight.Bold)
                    Text(
                        if (batteryUnrestricted) "Batterie sans restriction." else "Desactivez l'optimisation batterie.",
                        color = WkfTextSoft,
                        fontSize = 12.sp,
                    )
                }
            }
            // The exemption button appears only while the app is still subject to battery
            // optimisation; once exempt, the card shows just the status row.
            if (!batteryUnrestricted) {
                // First tries the per-package request dialog; if startActivity throws, the
                // fallback opens the general optimisation list. The fallback call is not wrapped,
                // so an exception there propagates out of the click handler.
                Button(
                    onClick = {
                        val intent = Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            "package:${context.packageName}".toUri(),
                        )
                        runCatching { context.startActivity(intent) }
                            .onFailure {
                                context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                            }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26394A)),
                ) { Text("Autoriser l'activite") }
            }
        }

        WkfCard {
            // Disabled while a scan is running or while the module is off in the snapshot, so
            // onScan cannot be fired twice for overlapping scans.
            Button(
                onClick = onScan,
                modifier = Modifier.fillMaxWidth(),
                enabled = snapshot.enabled && !scanning,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26394A)),
            ) {
                if (scanning) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    // The 60-second figure is label text only; the scan length is governed by
                    // whoever drives the scanning flag.
                    Text("Scan 60 secondes")
                } else {
                    Text("Associer un WKF300")
                }
            }
            // The long-press hint shows only while a scan runs and nothing has been found yet; an
            // empty list after the scan ends shows nothing.
            if (scanning && discoveredDevices.isEmpty()) {
                Text("Faites un appui long sur le WKF300.", color = WkfTextSoft, fontSize = 12.sp)
            }
            // A divider is drawn before every row except the first, so three results produce two
            // dividers between them.
            discoveredDevices.forEachIndexed { index, device ->
                if (index > 0) HorizontalDivider(color = WkfDivider)
                WkfDetectedDevice(
                    device = device,
                    onAssociate = { onAssociate(device) },
                )
            }
        }

        // Each associated profile gets its own card. Toggle and forget actions identify the
        // profile by its id, not by its position in the list.
        snapshot.profiles.forEach { profile ->
            WkfCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        if (profile.enabled) Icons.Default.Bluetooth else Icons.Default.BluetoothDisabled,
                        contentDescription = null,
                        tint = if (profile.isRecentlySeen()) Color(0xFF67D391) else Color(0xFF8FC7FF),
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(profile.customName, color = Color.White, fontWeight = FontWeight.Bold)
                        Text(profile.deviceAddress, color = WkfTextSoft, fontSize = 11.sp)
                    }
                    Switch(
                        checked = profile.enabled,
                        onCheckedChange = { onProfileEnabledChange(profile.id, it) },
                    )
                }
                HorizontalDivider(color = WkfDivider)
                WkfInfo("Namespace", profile.namespace)
                WkfInfo("Prefix", profile.instancePrefix)
                WkfInfo("Instance", profile.lastKnownInstanceId)
                // A null RSSI shows "Non lu"; a reading of -67 becomes "-67 dBm".
                WkfInfo("RSSI", profile.rssi?.let { "$it dBm" } ?: "Non lu")
                // A lastSeenAt of zero or below is shown as "Jamais"; any other value is formatted
                // as a local date and time.
                WkfInfo("Derniere detection", profile.lastSeenAt.formatWkfTime())
                TextButton(onClick = { onForget(profile.id) }) { Text("Oublier") }
            }
        }
    }
}

/**
 * One row per scan result; the Associer button runs the closure built by the caller, which passes
 * the whole Wkf300ScanResult rather than just its address.
 */
@Composable
private fun WkfDetectedDevice(
    device: Wkf300ScanResult,
    onAssociate: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Bluetooth, contentDescription = null, tint = Color(0xFF8FC7FF))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("WKF300 detecte", color = Color.White, fontWeight = FontWeight.Bold)
            Text("Adresse : ${device.deviceAddress}", color = WkfTextSoft, fontSize = 12.sp)
            Text("Namespace : ${device.namespace}", color = WkfTextSoft, fontSize = 12.sp)
            Text("Instance : ${device.instanceId}", color = WkfTextSoft, fontSize = 12.sp)
            // Unlike the profile cards, rssi is interpolated without a null fallback here.
            Text("RSSI : ${device.rssi} dBm", color = WkfTextSoft, fontSize = 12.sp)
        }
        TextButton(onClick = onAssociate) { Text("Associer") }
    }
}

/**
 * Common card wrapper; content runs in ColumnScope so children can use weight and alignment, with
 * 14dp inner padding and 10dp between children.
 */
@Composable
private fun WkfCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111820)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/**
 * Generic switch row used for the Ajax panic toggle; the shield turns green when checked and falls
 * back to the soft text colour otherwise.
 */
@Composable
private fun WkfSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Shield, contentDescription = null, tint = if (checked) Color(0xFF67D391) else WkfTextSoft)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold)
            Text(subtitle, color = WkfTextSoft, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun WkfInfo(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge; Top alignment keeps the label level with
    // the first line when a long value such as an address wraps.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = WkfTextSoft, fontSize = 12.sp)
        Text(value, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Written as a when expression with no else branch, so every connection state must have a case
 * here for the code to compile.
 */
private fun connectionLabel(state: Wkf300ConnectionState): String = when (state) {
    Wkf300ConnectionState.DISABLED -> "Desactive"
    Wkf300ConnectionState.NOT_ASSOCIATED -> "Non associe"
    Wkf300ConnectionState.SCANNING -> "Scan en cours"
    Wkf300ConnectionState.DETECTED -> "Detecte"
    Wkf300ConnectionState.MISSING -> "Non detecte"
    Wkf300ConnectionState.CRITICAL_MISSING -> "Absent 15 min"
}

// Seen within the last minute.
private fun Wkf300DeviceProfile.isRecentlySeen(): Boolean =
    lastSeenAt > 0L && System.currentTimeMillis() - lastSeenAt <= 60_000L

/**
 * Converts epoch milliseconds to day/month and hour:minute in the device's default time zone; the
 * year and seconds are omitted.
 */
private fun Long.formatWkfTime(): String {
    if (this <= 0L) return "Jamais"
    // A new formatter is built on each call because this runs per profile card during composition.
    return DateTimeFormatter.ofPattern("dd/MM HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(this))
}

/**
 * Shared colours for secondary text and the translucent dividers used inside cards.
 */
private val WkfTextSoft = Color(0xFF9EA9B5)
private val WkfDivider = Color(0x223E4A56)
