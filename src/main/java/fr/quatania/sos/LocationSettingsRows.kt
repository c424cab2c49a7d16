/*
 * Renders the location and notification status rows inside a caller's Column, each driven by one
 * OnboardingPermissionState flag. The while-in-use row comes before the always-allow row, matching
 * the order the texts describe.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class LocationSettingsRows(private val state: OnboardingPermissionState) {
    @Composable
    fun ColumnScope.Content() {
        // When false, the text says this must be allowed before permanent location.
        SettingsStatusRow(
            icon = Icons.Filled.LocationOn,
            title = "Position precise",
            description = if (state.locationWhileInUseGranted) {
                "Accordee pendant l'utilisation."
            } else {
                "A autoriser avant la position permanente."
            },
            granted = state.locationWhileInUseGranted,
        )
        SettingsActionDivider(leadingInset = 76.dp)
        // Shown even when while-in-use is denied. Its text points the user to the Android settings
        // to choose always allow.
        SettingsStatusRow(
            icon = Icons.Filled.LocationOn,
            title = "Position Toujours autoriser",
            description = if (state.locationAlwaysGranted) {
                "Suivi disponible en arriere-plan."
            } else {
                "Choisissez Toujours autoriser dans les reglages Android."
            },
            granted = state.locationAlwaysGranted,
        )
        SettingsActionDivider(leadingInset = 76.dp)
        // Notifications reuse the divider inset of the other rows, and no divider follows this
        // last row.
        SettingsStatusRow(
            icon = Icons.Filled.Notifications,
            title = "Notifications",
            description = if (state.notificationsGranted) {
                "Alertes et service actif disponibles."
            } else {
                "A autoriser pour maintenir la protection."
            },
            granted = state.notificationsGranted,
        )
    }
}
