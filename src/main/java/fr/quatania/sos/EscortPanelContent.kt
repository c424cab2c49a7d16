/*
 * Builds the escort destination form inside a column: a name field, an address field with tappable
 * suggestions, a warning when the search fails, a map picker, a save-as-favourite button and a
 * margin field. All state is hoisted MutableState owned by the caller, and the small callable
 * classes below write into it. Suggestion picks and map taps both end up in the destinationLat and
 * destinationLng strings. Those strings are parsed on each use, with a comma accepted as the
 * decimal separator. The map centres on the parsed destination or else on the given position, and
 * saving is allowed only once a name and both coordinates are valid.
 */
package fr.quatania.sos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.network.AddressSuggestion
import java.util.UUID

@Composable
fun ColumnScope.EscortPanelContent(
    latitude: Double?,
    longitude: Double?,
    onFavoriteSave: (EscortFavoriteAddress) -> Unit,
    label: MutableState<String>,
    address: MutableState<String>,
    selectedAddress: MutableState<String>,
    addressSuggestions: MutableState<List<AddressSuggestion>>,
    destinationLat: MutableState<String>,
    destinationLng: MutableState<String>,
    addressSearchFailed: MutableState<Boolean>,
    margin: MutableState<String>,
) {
    OutlinedTextField(
        value = label.value,
        onValueChange = remember { EscortLabelChange(label) },
        label = { Text("Nom du lieu") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    )
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = address.value,
        onValueChange = remember { EscortAddressChange(address, selectedAddress) },
        label = { Text("Adresse de destination") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    )
    // One button per suggestion. A pick empties the list, so all the buttons vanish after a tap.
    addressSuggestions.value.forEach { suggestion ->
        Button(
            onClick = remember(suggestion) {
                EscortSuggestionPick(
                    suggestion = suggestion,
                    address = address,
                    selectedAddress = selectedAddress,
                    destinationLat = destinationLat,
                    destinationLng = destinationLng,
                    addressSuggestions = addressSuggestions,
                )
            },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = appearanceColor(Color(0xFF182231), LightSubtle)),
        ) {
            EscortSuggestionLabel(suggestion)
        }
    }
    // Set by the caller. The map below still lets the user place the destination without a search.
    if (addressSearchFailed.value) {
        Text(
            "Recherche d'adresse temporairement indisponible. Vous pouvez placer le repere sur la carte.",
            color = appearanceColor(Color(0xFFFFC46B), LightAmber),
            modifier = Modifier.padding(top = 6.dp),
            fontSize = 12.sp,
        )
    }

    Spacer(Modifier.height(10.dp))
    // "48,85" is read as 48.85. An empty or unparsable value falls back to the current position,
    // which may itself be null.
    val destinationMapLatitude = destinationLat.value.replace(',', '.').toDoubleOrNull() ?: latitude
    val destinationMapLongitude = destinationLng.value.replace(',', '.').toDoubleOrNull() ?: longitude
    NativeDestinationPicker(
        latitude = destinationMapLatitude,
        longitude = destinationMapLongitude,
        onDestinationSelected = remember { EscortDestinationPick(destinationLat, destinationLng) },
    )
    Text(
        "Touchez la carte pour placer précisément la destination.",
        color = TextSoft,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
    // This is the same test EscortFavoriteSave repeats when clicked, so the button is disabled
    // exactly when a save would return early. For example, name "Maison", lat "48,85" and lng ""
    // leave it disabled.
    val canSaveFavorite = label.value.isNotBlank() &&
        destinationLat.value.replace(',', '.').toDoubleOrNull() != null &&
        destinationLng.value.replace(',', '.').toDoubleOrNull() != null
    Button(
        onClick = remember(onFavoriteSave) {
            EscortFavoriteSave(
                onFavoriteSave = onFavoriteSave,
                destinationLat = destinationLat,
                destinationLng = destinationLng,
                label = label,
                address = address,
            )
        },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        enabled = canSaveFavorite,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = appearanceColor(Color(0xFF172236), LightSubtle)),
        border = BorderStroke(1.dp, EscortBlue.copy(alpha = 0.55f)),
    ) {
        EscortFavoriteSaveLabel()
    }

    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = margin.value,
        onValueChange = remember { MarginInputFilter(margin) },
        label = { Text("Marge autorisée (minutes)") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    )
}

/** Accent of the escort tab. */
internal val EscortBlue = Color(0xFF4C8DFF)

/**
 * Forwards each edit of the name field into the hoisted label state.
 */
internal class EscortLabelChange(private val label: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        label.value = value
    }
}

/**
 * Typing something other than the picked address drops the pick, so the suggestions are searched
 * again; the coordinates stay until another suggestion or a map tap replaces them.
 */
internal class EscortAddressChange(
    private val address: MutableState<String>,
    private val selectedAddress: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        address.value = value
        // If the text is typed back to exactly the picked label, the pick is kept. When no pick
        // exists, this assigns the empty string again, which changes nothing.
        if (value != selectedAddress.value) selectedAddress.value = ""
    }
}

/** Takes the suggestion as the destination and hides the list. */
internal class EscortSuggestionPick(
    private val suggestion: AddressSuggestion,
    private val address: MutableState<String>,
    private val selectedAddress: MutableState<String>,
    private val destinationLat: MutableState<String>,
    private val destinationLng: MutableState<String>,
    private val addressSuggestions: MutableState<List<AddressSuggestion>>,
) : () -> Unit {
    override fun invoke() {
        // Setting the pick together with the text lets the field's next echo of this same text
        // keep the pick.
        selectedAddress.value = suggestion.label
        address.value = suggestion.label
        // A suggestion without a position leaves the coordinates to the map.
        suggestion.lat?.let { destinationLat.value = it.toString() }
        suggestion.lng?.let { destinationLng.value = it.toString() }
        // Emptying the list removes the suggestion buttons from the panel.
        addressSuggestions.value = emptyList()
    }
}

@Composable
internal fun EscortSuggestionLabel(suggestion: AddressSuggestion) {
    // Full width, so the label fills the button row.
    Text(suggestion.label, color = AppInk, fontSize = 13.sp, modifier = Modifier.fillMaxWidth())
}

/** A map tap writes Double.toString output, which EscortStartAction parses back. */
internal class EscortDestinationPick(
    private val destinationLat: MutableState<String>,
    private val destinationLng: MutableState<String>,
) : (Double, Double) -> Unit {
    override fun invoke(lat: Double, lng: Double) {
        // Double.toString always uses '.', for example 48.8566, so the comma replacement is not
        // needed for tapped values.
        destinationLat.value = lat.toString()
        destinationLng.value = lng.toString()
    }
}

/** Saves the form's destination as a new favourite; the receiver merges it with a stored one at the same place. */
internal class EscortFavoriteSave(
    private val onFavoriteSave: (EscortFavoriteAddress) -> Unit,
    private val destinationLat: MutableState<String>,
    private val destinationLng: MutableState<String>,
    private val label: MutableState<String>,
    private val address: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // "48,85" parses to 48.85. An unparsable coordinate or a blank name ends the call without
        // saving.
        val lat = destinationLat.value.replace(',', '.').toDoubleOrNull() ?: return
        val lng = destinationLng.value.replace(',', '.').toDoubleOrNull() ?: return
        if (label.value.isBlank()) return
        onFavoriteSave(
            EscortFavoriteAddress(
                id = UUID.randomUUID().toString(),
                label = label.value.trim(),
                address = address.value.trim(),
                latitude = lat,
                longitude = lng,
                pinned = false,
            )
        )
    }
}

@Composable
internal fun EscortFavoriteSaveLabel() {
    // Fixed caption of the save button.
    Text("Enregistrer en favori", color = AppInk)
}
