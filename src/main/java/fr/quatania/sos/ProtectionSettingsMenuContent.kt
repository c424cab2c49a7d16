/*
 * Builds the settings menu entry for the external SOS button currently selected by
 * externalButtonMode. Only the row that matches the mode is shown, together with its divider. Each
 * row passes the shared onOpen callback into its own click object. Each row shows its device's
 * connection flag as both the subtitle text and the active state. The content must be called
 * inside a Column, since invoke is a composable extension on ColumnScope.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ProtectionSettingsMenuContent(
    private val externalButtonMode: String,
    private val bluetoothConnected: Boolean,
    private val onOpen: (SettingsPage) -> Unit,
    private val safeeCaseConnected: Boolean,
    private val wkf300Connected: Boolean
) {
    @Composable
    fun ColumnScope.invoke() {
        // The three checks compare the same string, so at most one branch runs. Any other mode
        // value leaves this content empty.
        if (externalButtonMode == "shelly") {
            SettingsActionRow(
                icon = Icons.Default.Bluetooth,
                title = "Bouton Bluetooth",
                subtitle = if (bluetoothConnected) "Bouton BLU connecté" else "Bouton non détecté",
                active = bluetoothConnected,
                onClick = remember(onOpen) { BluetoothSettingsClick(onOpen) }
            )
            // In the Bluetooth branch the divider follows the row, while in the WKF300 branch
            // below it comes before the row. The Safee branch adds no divider.
            SettingsActionDivider()
        }
        if (externalButtonMode == "safee") {
            SettingsActionRow(
                icon = Icons.Default.Shield,
                title = "Safee Case",
                subtitle = if (safeeCaseConnected) "Bouton Safee connecte" else "Module Safee separe",
                active = safeeCaseConnected,
                onClick = remember(onOpen) { SafeeSettingsClick(onOpen) }
            )
        }
        if (externalButtonMode == "wkf300") {
            SettingsActionDivider()
            SettingsActionRow(
                icon = Icons.Default.Bluetooth,
                title = "WKF300",
                subtitle = if (wkf300Connected) "Bouton WKF300 detecte" else "Module WKF300 separe",
                active = wkf300Connected,
                onClick = remember(onOpen) { Wkf300SettingsClick(onOpen) }
            )
        }
    }
}
