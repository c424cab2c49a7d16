/*
 * Copies a saved favourite into the caller's Compose state holders so that one plain callback
 * fills the whole destination form. Both address and selectedAddress receive the favourite's
 * address.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.AddressSuggestion

internal class ApplyFavoriteAddress(
    private val favorite: EscortFavoriteAddress,
    private val destinationType: MutableState<String>,
    private val label: MutableState<String>,
    private val address: MutableState<String>,
    private val selectedAddress: MutableState<String>,
    private val destinationLat: MutableState<String>,
    private val destinationLng: MutableState<String>,
    private val addressSuggestions: MutableState<List<AddressSuggestion>>,
) : () -> Unit {
    override fun invoke() {
        destinationType.value = "FAVORITE"
        label.value = favorite.label
        address.value = favorite.address
        selectedAddress.value = favorite.address
        // Coordinates are kept as text to match the String state, so each number becomes its
        // default toString form.
        destinationLat.value = favorite.latitude.toString()
        destinationLng.value = favorite.longitude.toString()
        // The suggestion list is emptied because the address is already chosen.
        addressSuggestions.value = emptyList()
    }
}
