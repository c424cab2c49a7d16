/*
 * Draws four settings rows separated by dividers, for the account, monitoring centre, permissions
 * and protection pages. Every row names its target by calling onOpen with a SettingsPage value, so
 * navigation stays with the caller. The constructor flags are a snapshot that is read only to
 * choose subtitles, accent colour and the health mark. invoke extends ColumnScope, so it must be
 * called inside a Column.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsActionGroup(
    private val isActivated: Boolean,
    private val onOpen: (SettingsPage) -> Unit,
    private val centerConnected: Boolean,
    private val permissionState: OnboardingPermissionState,
    private val bluetoothConnected: Boolean,
    private val safeeCaseConnected: Boolean,
    private val wkf300Connected: Boolean,
    private val appSilentModeEnabled: Boolean,
    private val speakerphoneEnabled: Boolean,
) {
    // Rows of the settings menu, each opening its settings page.
    @Composable
    fun ColumnScope.invoke() {
        // remember keyed on onOpen keeps one click handler across recompositions and builds a new
        // one only when onOpen changes.
        SettingsActionRow(
            icon = Icons.Default.Person,
            title = "Mes informations",
            subtitle = if (isActivated) "Photo, activation et identifiant" else "Activer ce téléphone",
            onClick = remember(onOpen) { SettingsOpenAccount(onOpen) },
        )
        SettingsActionDivider()

        SettingsActionRow(
            icon = Icons.Default.Business,
            title = "Centre de télésurveillance",
            subtitle = if (centerConnected) "Connexion sécurisée avec Veilleo" else "Vérifier la connexion au centre",
            onClick = remember(onOpen) { { onOpen(SettingsPage.CENTER) } },
        )
        SettingsActionDivider()

        // The critical permission state sets both the health mark and the accent: liveGreen when
        // granted, helpOrange otherwise.
        SettingsActionRow(
            icon = Icons.Default.CheckCircle,
            title = "Autorisations",
            subtitle = permissionHealthLabel(permissionState),
            healthy = permissionState.criticalPermissionsGranted,
            accentColor = if (permissionState.criticalPermissionsGranted) liveGreen else helpOrange,
            onClick = remember(onOpen) { { onOpen(SettingsPage.PERMISSIONS) } },
        )
        SettingsActionDivider()

        // Null parts are dropped and the rest joined with " · ", and silent mode takes precedence
        // over speakerphone. Example: BLU connected, WKF300 active and speakerphone on give
        // "Bouton BLU connecté · WKF300 actif · audio opérateur actif".
        SettingsActionRow(
            icon = Icons.Default.Settings,
            title = "Paramètres",
            subtitle = listOfNotNull(
                if (bluetoothConnected) "Bouton BLU connecté" else "Bouton BLU à vérifier",
                if (safeeCaseConnected) "Safee connecte" else null,
                if (wkf300Connected) "WKF300 actif" else null,
                if (appSilentModeEnabled) "mode discret total" else if (speakerphoneEnabled) "audio opérateur actif" else "audio opérateur discret",
            ).joinToString(" · "),
            onClick = remember(onOpen) { { onOpen(SettingsPage.PROTECTION) } },
        )
    }
}
