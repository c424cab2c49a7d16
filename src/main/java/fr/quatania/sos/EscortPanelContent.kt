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

/**
 * Form for an escort destination. Every field is state owned by the caller, and this function only
 * reads and writes it.
 */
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
    // Keyless remember keeps the first MutableState instances, so callers must pass the same state
    // objects on every recomposition.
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
    // Keying on the suggestion rebuilds the click handler when the list changes, so a reused
    // button never picks the previous entry.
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
    // Only a notice: picking on the map still works without address search.
    if (addressSearchFailed.value) {
        Text(
            "Recherche d'adresse temporairement indisponible. Vous pouvez placer le repere sur la carte.",
            color = appearanceColor(Color(0xFFFFC46B), LightAmber),
            modifier = Modifier.padding(top = 6.dp),
            fontSize = 12.sp,
        )
    }

    Spacer(Modifier.height(10.dp))
    // A typed or picked destination takes priority. Otherwise the map centres on latitude and
    // longitude, which may themselves be null.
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
    // Same parsing as EscortStartAction, so saving is enabled only for a label and coordinates
    // that starting would also accept.
    val canSaveFavorite = label.value.isNotBlank() &&
        destinationLat.value.replace(',', '.').toDoubleOrNull() != null &&
        destinationLng.value.replace(',', '.').toDoubleOrNull() != null
    Button(
        onClick = remember(onFavoriteSave) {
            EscortSave(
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
        EscortSaveLabel()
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
