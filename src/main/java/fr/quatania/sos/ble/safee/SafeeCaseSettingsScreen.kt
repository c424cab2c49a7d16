/*
 * Renders the settings screen for an external Bluetooth button as a stateless Compose view. All
 * device data shown comes from the snapshot, the scanning flag and the scan results passed in.
 * Every user action is handed back through a callback instead of being applied here. The main
 * composable stacks four cards: module status and supervision, connection details, scan and
 * association, and test and forget actions. These cards are built from the private row helpers
 * below. The only local state is a flag that gates the test callback behind a confirmation dialog,
 * and the label functions at the end turn enum, bond and timestamp values into French display
 * text.
 */
package fr.quatania.sos.ble.safee

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Dark palette shared by the screen and its row helpers; one-off colours such as button containers
 * and the blue icon tint are written inline where used.
 */
private val SafeeBackground = Color(0xFF070B10)

private val SafeeSurface = Color(0xFF111820)

private val SafeeText = Color(0xFFFFFFFF)

private val SafeeTextSoft = Color(0xFF9EAAB5)

private val SafeeAccent = Color(0xFF67D391)

private val SafeeDivider = Color(0x223E4A56)

/**
 * Entry composable: it never mutates the snapshot, so a switch or button only appears to change
 * once the caller supplies a new snapshot or scanning value.
 */
@Composable
fun SafeeCaseSettingsScreen(
    snapshot: SafeeCaseSnapshot,
    scanning: Boolean,
    discoveredDevices: List<SafeeCaseScanResult>,
    onBack: () -> Unit,
    onEnabledChange: (Boolean) -> Unit,
    onSupervisionChange: (Boolean) -> Unit,
    onScan: () -> Unit,
    onAssociate: (SafeeCaseScanResult) -> Unit,
    onForget: () -> Unit,
    onTestTrigger: () -> Unit,
) {
    // Held with remember, so it survives recomposition but not a configuration change. It is set
    // by the test button and cleared by dismiss, cancel or confirm.
    var confirmTest by remember { mutableStateOf(false) }

    // Background is applied before verticalScroll so it fills the viewport. Padding comes after,
    // so it belongs to the scrolled content and moves with it.
    Column(
        modifier = Modifier
            .background(SafeeBackground)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Retour", tint = SafeeText)
            }
            Spacer(Modifier.width(6.dp))
            Column {
                Text(
                    text = "Safee Case",
                    color = SafeeText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    text = "Bouton externe dedie",
                    color = SafeeTextSoft,
                    fontSize = 13.sp,
                )
            }
        }

        SafeeCard {
            // Enabled is display-only here, with no callback; it reflects what the snapshot
            // reports and also gates the scan and test buttons further down.
            SafeeInfoRow(
                icon = Icons.Filled.Shield,
                label = "Safee Case commande par dashboard",
                value = if (snapshot.enabled) "Module autorise par le centre" else "En attente synchro centre",
                active = snapshot.enabled,
            )
            HorizontalDivider(color = SafeeDivider)
            // The switch shows snapshot.supervisionEnabled and forwards toggles unchanged; the 15
            // minute delay in the subtitle is text only and is not enforced in this file.
            SafeeSwitchRow(
                icon = Icons.Filled.Warning,
                title = "Supervision perte bouton",
                subtitle = "Absence longue historisee apres 15 min",
                checked = snapshot.supervisionEnabled,
                onCheckedChange = onSupervisionChange,
            )
        }

        SafeeCard {
            // Computed once per recomposition. It drives the Bluetooth icon choice, the green tint
            // and the trailing check mark, so only CONNECTED highlights this row.
            val connected = snapshot.connectionState == SafeeCaseConnectionState.CONNECTED
            SafeeInfoRow(
                icon = if (connected) {
                    Icons.Filled.Bluetooth
                } else {
                    Icons.Filled.BluetoothDisabled
                },
                label = "Etat connexion",
                value = connectionLabel(snapshot.connectionState),
                active = connected,
            )
            HorizontalDivider(color = SafeeDivider)
            SafeeInfoRow(
                icon = Icons.Filled.Bluetooth,
                label = "Nom du bouton",
                value = snapshot.deviceName ?: "Non associe",
            )
            SafeePlainInfo("Adresse", snapshot.deviceAddress ?: "Non associee")
            SafeePlainInfo("Bond Android", bondLabel(snapshot.bondState))
            // A nullable percentage: 87 becomes "87 %", and null becomes "Non lue".
            SafeePlainInfo("Batterie", snapshot.batteryPercent?.let { "$it %" } ?: "Non lue")
            SafeePlainInfo("Firmware", snapshot.firmwareVersion ?: "Non lu")
            SafeePlainInfo("Etat alarme", snapshot.alarmState ?: "Non lu")
            SafeePlainInfo("Etat silencieux", snapshot.silentState ?: "Non lu")
            // A value of zero or less shows "Jamais"; otherwise it shows local day, month and
            // time.
            SafeePlainInfo("Derniere detection", formatSafeeTime(snapshot.lastSeenAt))
        }

        SafeeCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while a scan runs or while the module is not enabled, which blocks
                // starting a second scan. During a scan the icon becomes a spinner and the label
                // becomes "Scan...".
                Button(
                    onClick = onScan,
                    enabled = snapshot.enabled && !scanning,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26394A)),
                    modifier = Modifier.weight(1f),
                ) {
                    if (scanning) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = SafeeText,
                        )
                    } else {
                        Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(if (scanning) "Scan..." else "Scanner le bouton")
                }
            }
            // The result list appears only when non-empty. A divider precedes every entry but the
            // first, so three devices give two dividers.
            if (discoveredDevices.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                discoveredDevices.forEachIndexed { index, device ->
                    if (index > 0) HorizontalDivider(color = SafeeDivider)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Bluetooth, contentDescription = null, tint = Color(0xFF8FC7FF))
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(device.deviceName, color = SafeeText, fontWeight = FontWeight.Bold)
                            Text(
                                "${device.deviceAddress} - ${device.rssi} dBm",
                                color = SafeeTextSoft,
                                fontSize = 12.sp,
                            )
                            // Devices without the matched service are still listed and can still
                            // be associated; the flag only adds this line.
                            if (device.serviceUuidMatched) {
                                Text("Service FF00 reconnu", color = SafeeAccent, fontSize = 12.sp)
                            }
                        }
                        // The whole scan result goes back to the caller; the list is not changed
                        // here, so it stays until the caller passes a new one.
                        TextButton(onClick = { onAssociate(device) }) {
                            Text("Associer")
                        }
                    }
                }
            }
        }

        SafeeCard {
            // Needs both an enabled module and an associated address. It only opens the
            // confirmation dialog and never calls onTestTrigger directly.
            Button(
                onClick = { confirmTest = true },
                enabled = snapshot.enabled && snapshot.deviceAddress != null,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB6313B)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Declencher un test local", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
            // Needs only an associated address, not an enabled module, so a button can be
            // forgotten while the module is off. It runs at once, with no confirmation.
            Button(
                onClick = onForget,
                enabled = snapshot.deviceAddress != null,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF222B34)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Oublier le bouton")
            }
        }
    }

    // Placed outside the scrolling Column, so the dialog is not part of the scroll content.
    // Confirm clears the flag before calling onTestTrigger, which closes the dialog even if the
    // callback throws.
    if (confirmTest) {
        AlertDialog(
            onDismissRequest = { confirmTest = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmTest = false
                        onTestTrigger()
                    },
                ) { Text("Declencher") }
            },
            dismissButton = {
                TextButton(onClick = { confirmTest = false }) { Text("Annuler") }
            },
            title = { Text("Test local Safee Case ?") },
            text = { Text("Le pipeline SOS observe sera declenche sans envoyer de secours reel.") },
        )
    }
}

/**
 * The content lambda has a ColumnScope receiver, so callers can use weight and other column
 * modifiers. Children get 10 dp spacing inside 14 dp padding.
 */
@Composable
private fun SafeeCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = SafeeSurface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/**
 * The icon is tinted by the checked value, so icon and switch always show the same state.
 */
@Composable
private fun SafeeSwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = if (checked) SafeeAccent else SafeeTextSoft)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = SafeeText, fontWeight = FontWeight.Bold)
            Text(subtitle, color = SafeeTextSoft, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * With active left at its default of false, the icon is blue and there is no trailing mark. When
 * true, the icon turns green and a check circle is added at the end.
 */
@Composable
private fun SafeeInfoRow(
    icon: ImageVector,
    label: String,
    value: String,
    active: Boolean = false,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = if (active) SafeeAccent else Color(0xFF8FC7FF))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = SafeeTextSoft, fontSize = 12.sp)
            Text(value, color = SafeeText, fontWeight = FontWeight.Bold)
        }
        if (active) {
            Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = SafeeAccent)
        }
    }
}

/**
 * SpaceBetween pushes the value to the right edge. Top alignment keeps the label level with the
 * value's first line when a long value such as an address wraps.
 */
@Composable
private fun SafeePlainInfo(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = SafeeTextSoft, fontSize = 12.sp)
        Text(value, color = SafeeText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The when has no else branch, so a new connection state needs a label here before the code
 * compiles.
 */
private fun connectionLabel(state: SafeeCaseConnectionState): String =
    when (state) {
        SafeeCaseConnectionState.DISABLED -> "Desactive"
        SafeeCaseConnectionState.NOT_ASSOCIATED -> "Non associe"
        SafeeCaseConnectionState.SCANNING -> "Scan en cours"
        SafeeCaseConnectionState.DETECTED -> "Detecte"
        SafeeCaseConnectionState.CONNECTING -> "Connexion"
        SafeeCaseConnectionState.CONNECTED -> "Connecte"
        SafeeCaseConnectionState.UNAVAILABLE -> "Indisponible"
        SafeeCaseConnectionState.ERROR -> "Erreur"
    }

/**
 * Takes a raw Int compared with the Android bond constants. Any other number falls through to
 * "Inconnu" instead of failing.
 */
private fun bondLabel(state: Int): String =
    when (state) {
        BluetoothDevice.BOND_NONE -> "Non associe Android"
        BluetoothDevice.BOND_BONDING -> "Association en cours"
        BluetoothDevice.BOND_BONDED -> "Associe Android"
        else -> "Inconnu"
    }

/**
 * The value is read as epoch milliseconds and shown in the device's current time zone. The pattern
 * omits the year, so entries from different years look alike, and a new formatter is built on each
 * call.
 */
private fun formatSafeeTime(value: Long): String {
    if (value <= 0L) return "Jamais"
    val formatter = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault())
    return formatter.format(Instant.ofEpochMilli(value))
}
