package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Télécharge la photo de profil et la met en cache localement.
 * Ne fait rien (et ne lève pas) si l'appel réseau échoue ou s'il n'y a
 * pas de photo. Le cache n'est pas écrasé si le jeton mobile a changé entre
 * l'appel de l'API et la réponse.
 */
suspend fun MainActivity.syncProfilePhoto(baseUrl: String, token: String) {
    runCatching { SosApi(baseUrl).fetchProfilePhoto(token) }
        .onSuccess { photoBytes ->
            if (photoBytes != null && photoBytes.isNotEmpty()) {
                // onSuccess is inline, so this return exits syncProfilePhoto itself and leaves
                // profilePhotoVersion unchanged.
                if (store.mobileToken != token) return
                withContext(Dispatchers.IO) { cacheProfilePhoto(token, photoBytes) }
                // Incremented only after the IO write has finished.
                profilePhotoVersion++
            }
        }
}
