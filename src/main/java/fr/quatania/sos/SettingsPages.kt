/*
 * Draws settings pages as ColumnScope extensions, so each page adds its cards to the caller's
 * column. The values shown come in as parameters, and every change leaves through a callback. The
 * only local state is remembered per page: the test-in-progress flags and last centre test result,
 * the code editor's visibility and drafts, and the press type being configured. The two tests
 * start suspend callbacks through action classes on a coroutine scope tied to the page, and the
 * codes are handed over only when Enregistrer is pressed.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.bluetooth.defaultBluButtonActionConfig
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Day, month, year and 24-hour time in the device's default time zone, with a new formatter on
 * each call. Callers skip 0, which stands for never.
 */
private fun settingsDate(millis: Long): String = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(millis))

/**
 * The centre page: its status, the connection test ("Tester", the centre's health check) with its
 * result, and the SIA transmission test to the receiver of the device config with its last result.
 */
@Composable
internal fun ColumnScope.SettingsCenterPage(
    centerConnected: Boolean,
    networkConnected: Boolean,
    onCenterConnectionTest: suspend () -> Boolean,
    mobileSiaConfig: MobileSiaConfig?,
    mobileSiaLastResult: MobileSiaSendResult?,
    mobileSiaSyncedAt: Long,
    onMobileSiaTransmissionTest: suspend () -> Boolean,
) {
    // Tied to the page, so a test still running when the page leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    val testing = remember { mutableStateOf(false) }
    // Both flags are handed to the action classes, and each button is disabled while its own flag
    // is true.
    val testingSia = remember { mutableStateOf(false) }
    // Null until a test has run; a test that throws (centre down) counts as unreachable.
    val reachable = remember { mutableStateOf<Boolean?>(null) }
    // Rebuilt when the callback changes. The lambda both records the result in reachable and
    // returns it to CenterSettingsTestAction.
    val test = remember(onCenterConnectionTest) {
        CenterSettingsTestAction(scope, testing) {
            runCatching { onCenterConnectionTest() }.getOrDefault(false).also { reachable.value = it }
        }
    }
    // The SIA result is not kept here; what the card shows comes back through mobileSiaLastResult.
    val siaTest = remember(onMobileSiaTransmissionTest) {
        CenterSettingsSiaTestAction(scope, testingSia, onMobileSiaTransmissionTest)
    }
    SettingsCard(Modifier.padding(16.dp)) {
        // Once a test has run, its result replaces centerConnected for this card. If true is
        // passed in but the test gave false, the card shows false until reachable is forgotten
        // when the page leaves composition.
        CenterSettingsCardContent(reachable.value ?: centerConnected, networkConnected)
        reachable.value?.let {
            Text(
                if (it) "Centre joignable" else "Centre injoignable",
                color = if (it) liveGreen else sosRed,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        Button(onClick = test, enabled = !testing.value, modifier = Modifier.padding(top = 10.dp)) {
            Text(if (testing.value) "Test en cours…" else "Tester")
        }
    }
    SettingsCard(Modifier.padding(16.dp)) {
        Text("Transmission SIA de secours", color = AppInk, fontWeight = FontWeight.Bold)
        Text(
            when {
                // The branches are checked in order: no config, then disabled with its reason or a
                // default text, then receiver and account. For example, host rx, port 5000 and
                // account 1234 read "Récepteur rx:5000 · compte 1234".
                mobileSiaConfig == null -> "Configuration SIA non synchronisée"
                !mobileSiaConfig.enabled -> mobileSiaConfig.disabledReason ?: "Transmission SIA désactivée"
                else -> "Récepteur ${mobileSiaConfig.primaryHost}:${mobileSiaConfig.primaryPort} · compte ${mobileSiaConfig.account}"
            },
            color = TextSoft,
            fontSize = 12.sp,
        )
        // 0 means never synchronised and hides the line.
        if (mobileSiaSyncedAt > 0) Text("Synchronisée le ${settingsDate(mobileSiaSyncedAt)}", color = TextSoft, fontSize = 12.sp)
        // An acknowledged test names the endpoint, or "récepteur" without one; a failed test shows
        // the error, or the status without one.
        mobileSiaLastResult?.let { result ->
            Text(
                if (result.acknowledged) {
                    "Dernier test : acquitté (${result.endpoint ?: "récepteur"})"
                } else {
                    "Dernier test : non acquitté (${result.error ?: result.status})"
                },
                color = if (result.acknowledged) liveGreen else sosRed,
                fontSize = 12.sp,
            )
        }
        OutlinedButton(onClick = siaTest, enabled = !testingSia.value, modifier = Modifier.padding(top = 10.dp)) {
            Text(if (testingSia.value) "Transmission en cours…" else "Tester la transmission SIA")
        }
    }
}

/**
 * The secure-return page: the normal and duress codes, changed in an editor card. A code holds
 * digits only, at most 8 (the input filters); saving hands both to onEscortCodesSave.
 */
@Composable
internal fun ColumnScope.SettingsReturnSecurityPage(
    escortSecurityCode: String,
    escortDuressCode: String,
    onEscortCodesSave: (String, String) -> Unit,
) {
    val showEditor = remember { mutableStateOf(false) }
    // A keyless remember is enough because showEditor is the same holder for the page's lifetime.
    val openEditor = remember { ReturnSecuritySettingsShowEditorAction(showEditor) }
    SettingsCard(Modifier.padding(16.dp)) {
        Text("Code normal", color = AppInk, fontWeight = FontWeight.Bold)
        // Only the length shows, one bullet per digit, so an empty code shows the label with no
        // bullets.
        Text("Termine un retour ou une vigilance : ${"•".repeat(escortSecurityCode.length)}", color = TextSoft, fontSize = 12.sp)
        Text("Code de contrainte", color = AppInk, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
        Text(
            "Semble terminer, mais alerte le centre en silence : ${"•".repeat(escortDuressCode.length)}",
            color = TextSoft,
            fontSize = 12.sp,
        )
        Button(onClick = openEditor, modifier = Modifier.padding(top = 10.dp)) { Text("Modifier les codes") }
    }
    // The drafts are remembered inside this branch, so they are created from the current codes
    // each time the editor opens and dropped when it closes.
    if (showEditor.value) {
        val securityCode = remember { mutableStateOf(escortSecurityCode) }
        val duressCode = remember { mutableStateOf(escortDuressCode) }
        // Given the draft holders rather than their values, and rebuilt only if onEscortCodesSave
        // changes.
        val save = remember(onEscortCodesSave) { SecurityCodesDialogSave(onEscortCodesSave, securityCode, duressCode) }
        SettingsCard(Modifier.padding(16.dp)) {
            Text("Nouveaux codes", color = AppInk, fontWeight = FontWeight.Bold)
            // The number keyboard and the password mask hide the digits while typing, and the
            // filter class, remembered once, decides what enters the draft.
            OutlinedTextField(
                value = securityCode.value,
                onValueChange = remember { SecurityCodeInputFilter(securityCode) },
                label = { Text("Code normal") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = duressCode.value,
                onValueChange = remember { DuressCodeInputFilter(duressCode) },
                label = { Text("Code de contrainte") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 10.dp)) {
                // Cancelling only hides the editor, which discards the drafts without calling
                // save.
                OutlinedButton(onClick = { showEditor.value = false }) { Text("Annuler") }
                // save runs before the flag is cleared, so if it throws, the editor stays open
                // with the drafts.
                Button(onClick = { save(); showEditor.value = false }) { Text("Enregistrer") }
            }
        }
    }
}

/** The audio page: speakerphone for the centre and the app's total silent mode. */
@Composable
internal fun ColumnScope.SettingsAudioPage(
    speakerphoneEnabled: Boolean,
    onSpeakerphoneToggle: (Boolean) -> Unit,
    appSilentModeEnabled: Boolean,
    onAppSilentModeToggle: (Boolean) -> Unit,
) {
    // The switches show only the values passed in. A toggle hands the new value to the caller, and
    // nothing changes on screen until that value comes back.
    SettingsCard(Modifier.padding(16.dp)) {
        SettingsSwitchRow("Haut-parleur pour le centre", "Le centre peut vous parler à voix haute", speakerphoneEnabled, onSpeakerphoneToggle)
        SettingsSwitchRow("Mode discret total", "Aucun son ni vibration de l'application", appSilentModeEnabled, onAppSilentModeToggle)
    }
}

@Composable
private fun SettingsSwitchRow(title: String, subtitle: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.weight(1f)) {
            Text(title, color = AppInk, fontWeight = FontWeight.Bold)
            Text(subtitle, color = TextSoft, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onToggle)
    }
}

/**
 * An exhaustive when over the enum with no else branch, so a new BluButtonAction does not compile
 * until it has a label here.
 */
private fun bluActionLabel(action: BluButtonAction): String = when (action) {
    BluButtonAction.NONE -> "Aucune"
    BluButtonAction.SOS -> "SOS"
    BluButtonAction.VIGILANCE_30 -> "Vigilance 30 min"
    BluButtonAction.ESCORT -> "Retour sécurisé"
}

/**
 * The Shelly BLU button page: the associated button, the scan (strongest signal first) with an
 * association per found button, and the action of each press type.
 */
@Composable
internal fun ColumnScope.SettingsBluetoothPage(
    buttonAddress: String?,
    buttonName: String?,
    buttonLastDetectedAt: Long,
    buttonBattery: Int?,
    buttonRssi: Int?,
    buttonScanning: Boolean,
    discoveredButtons: List<ShellyBluAdvertisement>,
    escortFavorites: List<EscortFavoriteAddress>,
    buttonActionConfigs: Map<ShellyButtonPress, BluButtonActionConfig>?,
    onButtonScan: () -> Unit,
    onButtonAssociate: (ShellyBluAdvertisement) -> Unit,
    onButtonRemove: () -> Unit,
    onButtonActionConfig: (ShellyButtonPress, BluButtonActionConfig) -> Unit,
) {
    SettingsCard(Modifier.padding(16.dp)) {
        // A null or blank address counts as no associated button.
        if (buttonAddress.isNullOrBlank()) {
            Text("Aucun bouton associé", color = AppInk, fontWeight = FontWeight.Bold)
        } else {
            Text(buttonName ?: "Shelly BLU Button", color = AppInk, fontWeight = FontWeight.Bold)
            // Missing battery or signal values are dropped, so address addr, battery 80 and no
            // RSSI read "addr · batterie 80 %".
            Text(
                listOfNotNull(
                    buttonAddress,
                    buttonBattery?.let { "batterie $it %" },
                    buttonRssi?.let { "$it dBm" },
                ).joinToString(" · "),
                color = TextSoft,
                fontSize = 12.sp,
            )
            // 0 means the button was never seen and hides the line.
            if (buttonLastDetectedAt > 0) Text("Vu le ${settingsDate(buttonLastDetectedAt)}", color = TextSoft, fontSize = 12.sp)
            TextButton(onClick = onButtonRemove) { Text("Dissocier le bouton", color = sosRed) }
        }
        OutlinedButton(onClick = onButtonScan, enabled = !buttonScanning, modifier = Modifier.padding(top = 6.dp)) {
            Text(if (buttonScanning) "Recherche en cours…" else "Rechercher un bouton")
        }
    }
    if (discoveredButtons.isNotEmpty()) {
        SettingsCard(Modifier.padding(16.dp)) {
            // Sorting returns a new list on each recomposition and leaves the caller's list as
            // given. The associated address is passed only to the matching button, and null to the
            // others.
            discoveredButtons.sortedWith(BluButtonRssiComparator()).forEach { button ->
                AssociateButtonContent(this, button, buttonAddress?.takeIf { it == button.address }, onButtonAssociate)
            }
        }
    }
    // The action card needs an associated button.
    if (!buttonAddress.isNullOrBlank()) {
        // Starts on the long press, and resets when the card leaves composition, for example after
        // the button is removed.
        val editingPress = remember { mutableStateOf(ShellyButtonPress.LONG_PRESS) }
        SettingsCard(Modifier.padding(16.dp)) {
            Text("Action par appui", color = AppInk, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ShellyButtonPress.entries.forEach { press ->
                    FilterChip(
                        selected = editingPress.value == press,
                        onClick = SetEditingPressAction(press, editingPress),
                        label = { Text(bluPressLabel(press), fontSize = 11.sp, maxLines = 1) },
                    )
                }
            }
            val press = editingPress.value
            // With no map, or no entry for this press, the default config for the press is shown
            // as current.
            val current = buttonActionConfigs?.get(press) ?: defaultBluButtonActionConfig(press)
            // With no favourites, the escort action shows no chip at all; two favourites give two
            // chips, each carrying the favourite's id.
            BluButtonAction.entries.forEach { action ->
                // The escort action starts from a favourite address: one choice per favourite.
                val choices = if (action == BluButtonAction.ESCORT) {
                    escortFavorites.map { BluButtonActionConfig(action, it.id) to "${bluActionLabel(action)} : ${it.label}" }
                } else {
                    listOf(BluButtonActionConfig(action) to bluActionLabel(action))
                }
                // A tap only reports the config; the selected chip changes once
                // buttonActionConfigs comes back with the new value.
                choices.forEach { (config, label) ->
                    FilterChip(
                        selected = current == config,
                        onClick = { onButtonActionConfig(press, config) },
                        label = { Text(label) },
                    )
                }
            }
        }
    }
}
