/*
 * Shows the Repères tab and its zone editor. ReperesTab keeps the tab's interface state in
 * remembered holders: section index, zone previewed, zone edited, editor flag and zone awaiting
 * deletion. It hands these holders to small action classes and to the zone list, which set them,
 * and the dialogs at the end of ReperesTab appear while their holder is set. SafeZoneEditorDialog
 * keeps one opening's draft fields and gives the address text to SafeZoneAddressSearch, which
 * fills the suggestions after a pause. Drawing the fields and assembling the draft are left to
 * SafeZoneEditorDialogColumnContent.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import fr.quatania.sos.navigation.EscortDestinationMap
import fr.quatania.sos.network.AddressSuggestion
import fr.quatania.sos.network.SafeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.maplibre.android.geometry.LatLng

/**
 * The Repères tab: the user's safe zones (list, add, edit, preview, delete) and trusted contacts.
 * Saving, deleting and refreshing go through the callbacks; the zones shown are the caller's.
 */
@Composable
internal fun ReperesTab(
    armed: Boolean,
    safeZones: List<SafeZone>,
    safeZonesSyncing: Boolean,
    latitude: Double?,
    longitude: Double?,
    onRefreshSafeZones: () -> Unit,
    onSafeZoneCreate: (SafeZoneDraft) -> Unit,
    onSafeZoneDelete: (String) -> Unit,
    onSearchAddress: suspend (String, Double, Double) -> List<AddressSuggestion>,
    emergencyContacts: String,
    onContactsSave: (String) -> Unit,
) {
    // remember runs the factory once; the result is read through intValue, where 0 shows the zones
    // and any other value, such as the 1 set by the contacts pill, shows the contacts.
    val selectedSection = remember(calculation = ReperesTabSelectedSectionFactory)
    // A non-null value opens the read-only map dialog below. Like the other holders here it uses
    // plain remember, so an open dialog is lost when the tab leaves composition.
    val preview = remember { mutableStateOf<SafeZone?>(null) }
    // Null when the editor should start a new zone; otherwise the editor starts from this zone's
    // values.
    val editedZone = remember { mutableStateOf<SafeZone?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    // A non-null value opens the delete confirmation; onSafeZoneDelete is reached only through its
    // confirm button.
    val pendingDeletion = remember { mutableStateOf<SafeZone?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The pill actions are remembered with no key because selectedSection is the same holder
        // for as long as the tab stays composed.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ReperesPill(
                label = "Lieux sûrs",
                icon = Icons.Filled.Place,
                selected = selectedSection.intValue == 0,
                modifier = Modifier.weight(1f),
                onClick = remember { ReperesSelectSafeZones(selectedSection) },
            )
            ReperesPill(
                label = "Contacts",
                icon = Icons.Filled.People,
                selected = selectedSection.intValue == 1,
                modifier = Modifier.weight(1f),
                onClick = remember { ReperesSelectContacts(selectedSection) },
            )
        }
        if (selectedSection.intValue == 0) {
            // Zones live on the backend: adding and refreshing need an activated phone.
            ReperesListHeader(
                title = "Lieux sûrs",
                addLabel = "Ajouter un lieu sûr",
                enabled = armed && !safeZonesSyncing,
                onAdd = remember { ReperesAddZoneClick(editedZone, showEditor) },
            )
            // Same enable rule as the add button: with armed true and safeZonesSyncing true, both
            // are disabled, and both enable again once the sync flag drops.
            TextButton(onClick = onRefreshSafeZones, enabled = armed && !safeZonesSyncing) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
                Text("Actualiser", modifier = Modifier.padding(start = 6.dp))
            }
            ReperesCard {
                // An empty list shows only a text chosen by the syncing flag, while a non-empty
                // list stays visible during a sync.
                if (safeZones.isEmpty()) {
                    ReperesSyncingText(safeZonesSyncing)
                } else {
                    // Receives the four dialog holders, so previewing, editing and deleting a zone
                    // from the list all go through the dialogs below.
                    ReperesTabSafeZonesContent(
                        safeZones,
                        safeZonesSyncing,
                        preview,
                        editedZone,
                        showEditor,
                        pendingDeletion,
                    )
                }
            }
        } else {
            TrustedContactsContent(raw = emergencyContacts, onSave = onContactsSave)
        }
    }

    // The editor closes before the draft is handed to onSafeZoneCreate. editedZone is not cleared
    // here, so whatever opens the editor next sets it first.
    if (showEditor.value) {
        // Leaves composition when the flag goes false, so the draft fields, remembered without
        // keys inside, start again from zone on each opening.
        SafeZoneEditorDialog(
            zone = editedZone.value,
            latitude = latitude,
            longitude = longitude,
            onSearchAddress = onSearchAddress,
            onDismiss = { showEditor.value = false },
            onCreate = { draft ->
                showEditor.value = false
                onSafeZoneCreate(draft)
            },
        )
    }

    preview.value?.let { zone ->
        val close = remember(preview) { ReperesTabClearPreviewAction(preview) }
        // The same close action serves the dismiss request and the Fermer button, and it is
        // rebuilt only if the preview holder changes.
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text("Fermer") } },
            title = { Text(zone.label.ifBlank { "Lieu sûr" }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A zone with no address and a radius of 150 reads "Position enregistrée ·
                    // Rayon 150 m", and a blank label titles the dialog "Lieu sûr".
                    Text(
                        "${zone.address ?: "Position enregistrée"} · Rayon ${zone.radiusMeters} m",
                        color = TextSoft,
                        fontSize = 13.sp,
                    )
                    // Read-only map: taps are ignored.
                    EscortDestinationMap(
                        initialCenter = LatLng(zone.lat, zone.lng),
                        destination = LatLng(zone.lat, zone.lng),
                        editable = false,
                        onPointSelected = ReperesTabNoOpDoubleAction,
                        modifier = Modifier.fillMaxWidth().height(240.dp),
                    )
                }
            },
        )
    }

    pendingDeletion.value?.let { zone ->
        val dismiss = remember(pendingDeletion) { ReperesTabDismissDeleteAction(pendingDeletion) }
        // A tap outside the dialog and Annuler share dismiss, which is not given onSafeZoneDelete.
        // The confirm action is built on each recomposition with the zone currently shown.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                TextButton(
                    onClick = ReperesTabDeleteConfirmAction(onSafeZoneDelete, zone, pendingDeletion),
                ) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Annuler") } },
            title = { Text("Supprimer ce lieu sûr ?") },
            text = { Text(zone.label) },
        )
    }
}

/**
 * Holds the editor's fields for one opening (a new zone when zone is null) and searches addresses
 * as the user types; SafeZoneEditorDialogColumnContent draws and edits them.
 */
@Composable
private fun SafeZoneEditorDialog(
    zone: SafeZone?,
    latitude: Double?,
    longitude: Double?,
    onSearchAddress: suspend (String, Double, Double) -> List<AddressSuggestion>,
    onDismiss: () -> Unit,
    onCreate: (SafeZoneDraft) -> Unit,
) {
    val customName = remember { mutableStateOf(zone?.label.orEmpty()) }
    // A new zone starts on the first type option and, below, on the first radius.
    val selectedType = remember { mutableStateOf(zone?.zoneType ?: SafeZoneTypeOptions.first().type) }
    val address = remember { mutableStateOf(zone?.address.orEmpty()) }
    // address and selectedAddress start equal, so opening an existing zone runs no search until
    // its address text is edited.
    val selectedAddress = remember { mutableStateOf(zone?.address.orEmpty()) }
    // Coordinates are held as text, so 48.85 becomes "48.85". A new zone starts empty, so the
    // search centres on the phone until a point is set.
    val zoneLat = remember { mutableStateOf(zone?.lat?.toString().orEmpty()) }
    val zoneLng = remember { mutableStateOf(zone?.lng?.toString().orEmpty()) }
    val suggestions = remember { mutableStateOf(emptyList<AddressSuggestion>()) }
    val searchFailed = remember { mutableStateOf(false) }
    val radius = remember { mutableIntStateOf(zone?.radiusMeters ?: SafeZoneRadii.first()) }
    // A type missing from the options, such as one carried in by the zone, falls back to the last
    // option.
    val selectedOption = SafeZoneTypeOptions.firstOrNull { it.type == selectedType.value }
        ?: SafeZoneTypeOptions.last()
    // The search effect is keyed only on the address, so reading the callback through this state
    // lets a new onSearchAddress take over without restarting a search.
    val search = rememberUpdatedState(onSearchAddress)

    // Composed outside the dialog content, so its effect lasts exactly as long as the editor
    // itself.
    SafeZoneAddressSearch(address, selectedAddress, zoneLat, zoneLng, latitude, longitude, suggestions, searchFailed, search)

    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = appearanceColor(Color(0xFF0F1722), LightCard)),
        ) {
            // The call returns content that is then invoked with the Card's ColumnScope, this.
            SafeZoneEditorDialogColumnContent(
                zone = zone,
                latitude = latitude,
                longitude = longitude,
                customName = customName,
                selectedType = selectedType,
                address = address,
                selectedAddress = selectedAddress,
                zoneLat = zoneLat,
                zoneLng = zoneLng,
                suggestions = suggestions,
                searchFailed = searchFailed,
                radius = radius,
                onDismiss = onDismiss,
                onCreate = onCreate,
                selectedOption = selectedOption,
            )(this)
        }
    }
}

/**
 * Searches the typed address after a short pause, near the picked point, else the phone, else the
 * picker's default centre. A picked suggestion (address equal to selectedAddress) is not searched.
 */
@Composable
private fun SafeZoneAddressSearch(
    address: MutableState<String>,
    selectedAddress: MutableState<String>,
    zoneLat: MutableState<String>,
    zoneLng: MutableState<String>,
    latitude: Double?,
    longitude: Double?,
    suggestions: MutableState<List<AddressSuggestion>>,
    searchFailed: MutableState<Boolean>,
    search: State<suspend (String, Double, Double) -> List<AddressSuggestion>>,
) {
    // Each change of the text cancels the previous run, including its pause or its search, and
    // starts a new one. For example, typing "rue" and then "rue d" within 400 ms searches only
    // "rue d".
    LaunchedEffect(address.value) {
        val query = address.value.trim()
        // Fewer than three characters after trimming, or text equal to the suggestion just picked,
        // clears the list. The picked text is compared untrimmed.
        if (query.length < 3 || address.value == selectedAddress.value) {
            suggestions.value = emptyList()
            return@LaunchedEffect
        }
        delay(400)
        // Each coordinate falls back on its own. An empty or unreadable zoneLat gives the phone's
        // latitude, and with neither the picker's default centre is used.
        val nearLat = zoneLat.value.toDoubleOrNull() ?: latitude ?: DefaultPickerCenter.latitude
        val nearLng = zoneLng.value.toDoubleOrNull() ?: longitude ?: DefaultPickerCenter.longitude
        try {
            // The callback is read here, after the pause, so the latest one is used.
            suggestions.value = search.value(query, nearLat, nearLng)
            searchFailed.value = false
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Any other failure empties the list and sets the flag, which the next success clears.
            suggestions.value = emptyList()
            searchFailed.value = true
        }
    }
}
