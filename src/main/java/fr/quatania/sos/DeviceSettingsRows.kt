/*
 * Renders the device status rows for Bluetooth, microphone, camera and battery optimization inside
 * a caller's Column. Each row's text and granted marker come from the same
 * OnboardingPermissionState field, so the rows reflect that state as it stands at composition.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class DeviceSettingsRows(private val state: OnboardingPermissionState) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a Column, which stacks
     * the rows vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        // The same flag picks both the description and the granted marker, so the text and the
        // status indicator cannot disagree.
        SettingsStatusRow(
            icon = Icons.Filled.Bluetooth,
            title = "Bouton Bluetooth",
            description = if (state.bluetoothGranted) {
                "Permissions et Bluetooth actifs."
            } else {
                "Les boutons connectes peuvent etre limites."
            },
            granted = state.bluetoothGranted,
        )
        // Dividers go only between rows, with none after the last one, and they use the same 76 dp
        // leading inset as the location rows.
        SettingsActionDivider(leadingInset = 76.dp)
        SettingsStatusRow(
            icon = Icons.Filled.Mic,
            title = "Microphone",
            description = if (state.microphoneGranted) {
                "Audio centre disponible."
            } else {
                "Le centre peut manquer d'audio live."
            },
            granted = state.microphoneGranted,
        )
        SettingsActionDivider(leadingInset = 76.dp)
        SettingsStatusRow(
            icon = Icons.Filled.Videocam,
            title = "Camera",
            description = if (state.cameraGranted) {
                "Video live disponible."
            } else {
                "Le live video sera limite."
            },
            granted = state.cameraGranted,
        )
        SettingsActionDivider(leadingInset = 76.dp)
        // This row reads batteryOptimizationChecked rather than a granted flag. When it is true,
        // the row shows the no-restriction text and counts as granted.
        SettingsStatusRow(
            icon = Icons.Filled.Settings,
            title = "Optimisation batterie",
            description = if (state.batteryOptimizationChecked) {
                "Android ne restreint pas SafeReturn."
            } else {
                "Le constructeur peut couper l'app en arriere-plan."
            },
            granted = state.batteryOptimizationChecked,
        )
    }
}
