/*
 * Collects a safe zone's name, type, address, coordinates and radius, then passes them to onCreate
 * as a SafeZoneDraft. Coordinates reach zoneLat and zoneLng in one of two ways. Tapping an address
 * suggestion sets them, and so does a pick on the map picker. Typing a different address clears
 * them. The save button is enabled only while both coordinate strings parse as numbers. This class
 * reads suggestions and searchFailed and never sets them, except that picking a suggestion empties
 * the list.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.network.AddressSuggestion
import fr.quatania.sos.network.SafeZone

/**
 * Renders the safe-zone editor form. Every field lives in caller-owned state, and this class only
 * reads and writes it. It is called with the dialog card's ColumnScope, which is ignored because
 * the content builds its own scrolling Column.
 */
internal class SafeZoneEditorDialogColumnContent(
    private val zone: SafeZone?,
    private val latitude: Double?,
    private val longitude: Double?,
    private val customName: MutableState<String>,
    private val selectedType: MutableState<String>,
    private val address: MutableState<String>,
    private val selectedAddress: MutableState<String>,
    private val zoneLat: MutableState<String>,
    private val zoneLng: MutableState<String>,
    private val suggestions: MutableState<List<AddressSuggestion>>,
    private val searchFailed: MutableState<Boolean>,
    private val radius: MutableIntState,
    private val onDismiss: () -> Unit,
    private val onCreate: (SafeZoneDraft) -> Unit,
    private val selectedOption: SafeZoneTypeOption,
) {
    /**
     * The operator form lets a caller write content(scope). Every MutableState is read during
     * composition, so a change to any of them recomposes the whole form.
     */
    @Composable
    @Suppress("ktlint:standard:function-naming")
    operator fun invoke(scope: ColumnScope) {
        Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title depends only on whether an existing zone was passed in. A null zone
                // means the form is creating a new one.
                Text(
                    text = if (zone == null) "Ajouter un lieu sûr" else "Modifier le lieu sûr",
                    color = AppInk,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Black,
                )
                // The typed name is stored raw. It only affects the saved label through
                // selectedOption.fallbackName when the draft is built.
                OutlinedTextField(
                    value = customName.value,
                    onValueChange = { customName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nom du lieu") },
                    singleLine = true,
                )
                Text("Type", color = TextSoft, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Options are laid out two per row. With weight(1f), an odd count leaves the last
                // button alone and stretched to the full width. For example, five options give
                // rows of 2, 2 and 1.
                SafeZoneTypeOptions.chunked(2).forEach { optionRow ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tapping an option only stores its type string. The highlight below
                        // compares that string, so a selectedType that matches no option leaves
                        // every button unhighlighted.
                        optionRow.forEach { option ->
                            Button(
                                onClick = { selectedType.value = option.type },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (selectedType.value == option.type) {
                                        reperesIndigo
                                    } else {
                                        // Unselected type buttons get their colour from
                                        // appearanceColor, which is given the two candidate
                                        // colours.
                                        appearanceColor(
                                            Color(0xFF172236),
                                            LightSubtle,
                                        )
                                    },
                                ),
                                contentPadding = PaddingValues(
                                    horizontal = 6.dp,
                                    vertical = 10.dp,
                                ),
                            ) {
                                Text(option.label)
                            }
                        }
                    }
                }

                // Comparing against selectedAddress keeps the coordinates when the edited text
                // still equals the picked label exactly. Any other change discards them.
                OutlinedTextField(
                    value = address.value,
                    onValueChange = {
                        address.value = it
                        // Typing a new address drops the previously picked one
                        if (it != selectedAddress.value) {
                            // Clearing the coordinate strings makes them unparsable. This disables
                            // the save button until a suggestion or a map pick supplies new ones.
                            selectedAddress.value = ""
                            zoneLat.value = ""
                            zoneLng.value = ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Adresse") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
                // A suggestion click sets the coordinates, then makes address equal to
                // selectedAddress so the next edit check starts from a match. It also empties the
                // list, so all suggestion buttons disappear on the next recomposition.
                suggestions.value.forEach { suggestion ->
                    Button(
                        onClick = {
                            selectedAddress.value = suggestion.label
                            zoneLat.value = suggestion.lat.toString()
                            zoneLng.value = suggestion.lng.toString()
                            address.value = suggestion.label
                            suggestions.value = emptyList()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = appearanceColor(Color(0xFF111B29), LightSubtle),
                        ),
                    ) {
                        // The button shows the same label that gets copied into both address and
                        // selectedAddress.
                        Text(suggestion.label)
                    }
                }
                // The warning is purely informational. It does not block saving, because
                // coordinates can still come from the map picker.
                if (searchFailed.value) {
                    Text(
                        "Recherche indisponible. Placez le repere sur la carte.",
                        color = appearanceColor(
                            Color(0xFFFFC46B),
                            LightAmber,
                        ),
                        fontSize = 12.sp,
                    )
                }
                // A decimal comma is accepted, so "48,85" becomes 48.85. An empty or unparsable
                // field falls back to the latitude passed in, which may itself be null.
                val pickedLatitude =
                    zoneLat.value.replace(',', '.').toDoubleOrNull() ?: latitude
                // Longitude is resolved the same way: the typed value if it parses, otherwise the
                // constructor longitude.
                val pickedLongitude =
                    zoneLng.value.replace(',', '.').toDoubleOrNull() ?: longitude
                // A map pick writes only the coordinate strings and leaves address and
                // selectedAddress untouched. The saved address text can therefore describe a
                // different place than the saved point.
                NativeDestinationPicker(
                    latitude = pickedLatitude,
                    longitude = pickedLongitude,
                    onDestinationSelected = { lat, lng ->
                        zoneLat.value = lat.toString()
                        zoneLng.value = lng.toString()
                    },
                )

                Text(
                    "Rayon",
                    color = TextSoft,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The radius buttons share one row, however many values SafeZoneRadii holds, so
                // each button narrows as values are added.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each radius gets an equal-width button, and the one matching the stored
                    // radius is highlighted. The radius is kept as whole metres.
                    SafeZoneRadii.forEach { value ->
                        Button(
                            onClick = { radius.intValue = value },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (radius.intValue ==
                                    value
                                ) {
                                    // A button is highlighted only on an exact integer match. If
                                    // the stored radius is not in SafeZoneRadii, no button is
                                    // highlighted.
                                    reperesIndigo
                                } else {
                                    appearanceColor(
                                        Color(0xFF172236),
                                        LightSubtle,
                                    )
                                },
                            ),
                            contentPadding = PaddingValues(
                                horizontal = 4.dp,
                                vertical = 10.dp,
                            ),
                        ) {
                            // A value such as 150 is shown as "150 m".
                            Text("$value m")
                        }
                    }
                }

                // The action row splits its width evenly between cancel and save.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // onDismiss is passed positionally as onClick. Cancelling does not reset any
                    // field here, so the caller's state keeps whatever was typed.
                    Button(
                        onDismiss,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = appearanceColor(
                                Color(0xFF303946),
                                LightSubtle,
                            ),
                        ),
                    ) { Text("Annuler") }
                    // The click parses both coordinates again, and either return@Button leaves the
                    // lambda without calling onCreate. The enabled check below applies the same
                    // parse. The draft keeps zone?.id, which is null when creating. The address is
                    // trimmed, so "  12 rue  " is saved as "12 rue". The label comes from the
                    // selectedOption given at construction, not from selectedType read at click
                    // time.
                    Button(
                        onClick = {
                            val lat =
                                zoneLat.value.replace(
                                    ',',
                                    '.',
                                ).toDoubleOrNull() ?: return@Button
                            val lng =
                                zoneLng.value.replace(
                                    ',',
                                    '.',
                                ).toDoubleOrNull() ?: return@Button
                            onCreate(
                                SafeZoneDraft(
                                    id = zone?.id,
                                    label =
                                        selectedOption.fallbackName(
                                            customName.value,
                                        ),
                                    zoneType = selectedType.value,
                                    address = address.value.trim(),
                                    latitude = lat,
                                    longitude = lng,
                                    radiusMeters = radius.intValue,
                                ),
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = zoneLat.value.replace(',', '.').toDoubleOrNull() != null &&
                            zoneLng.value.replace(',', '.').toDoubleOrNull() != null,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = reperesIndigo,
                        ),
                    ) { Text("Enregistrer") }
                }
            }
    }
}
