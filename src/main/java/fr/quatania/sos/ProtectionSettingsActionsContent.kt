/*
 * Builds the protection-settings action rows inside a column: a secure-return row followed by a
 * divider, shown only when escortUiEnabled is true, then an audio row that is always shown. Each
 * row's click handler is an object built from onOpen and remembered, so it is rebuilt only when
 * onOpen changes.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.ProtectionSettingsActionsContent(
    escortUiEnabled: Boolean,
    onOpen: (SettingsPage) -> Unit,
    appSilentModeEnabled: Boolean,
    speakerphoneEnabled: Boolean,
) {
    if (escortUiEnabled) {
        SettingsActionRow(
            Icons.Default.Shield,
            "Retour sécurisé",
            "Codes normal et contrainte",
            onClick = remember(onOpen, calculation = { ReturnSecurityClick(onOpen) })
        )
        SettingsActionDivider()
    }
    // The fourth argument is true only when app silent mode is off and speakerphone is on.
    SettingsActionRow(
        Icons.Default.VolumeUp,
        "Sons et audio opérateur",
        if (appSilentModeEnabled)
            "Mode discret total actif"
        else {
            // Silent mode wins: with silent on, the text is the total-discreet one even if
            // speakerphone is on.
            if (speakerphoneEnabled) "Haut-parleur actif pour le centre" else "Mode discret sélectionné"
        },
        !appSilentModeEnabled && speakerphoneEnabled,
        onClick = remember(onOpen, calculation = { AudioSettingsClick(onOpen) })
    )
}
