/*
 * Builds the protection part of the settings list: an optional secure-return row followed by an
 * audio row. Each row opens a settings page through onOpen, wrapped in a click object remembered
 * on onOpen, so a new handler is built only when onOpen changes.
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
    // The secure-return row and its divider appear together only when escortUiEnabled is true;
    // otherwise the audio row stands alone.
    if (escortUiEnabled) {
        SettingsActionRow(
            Icons.Default.Shield,
            "Retour sécurisé",
            "Codes normal et contrainte",
            onClick = remember(onOpen, calculation = { ReturnSecurityClick(onOpen) })
        )
        SettingsActionDivider()
    }
    // Silent mode outranks the speakerphone in the subtitle. For example, silent true with speaker
    // true still shows the total-discreet text. The fourth argument is true only for silent false
    // with speaker true.
    SettingsActionRow(
        Icons.Default.VolumeUp,
        "Sons et audio opérateur",
        if (appSilentModeEnabled == true)
            "Mode discret total actif"
        else {
            if (speakerphoneEnabled == true) "Haut-parleur actif pour le centre" else "Mode discret sélectionné"
        },
        if (appSilentModeEnabled == false && speakerphoneEnabled == true) true else false,
        onClick = remember(onOpen, calculation = { AudioSettingsClick(onOpen) })
    )
}
