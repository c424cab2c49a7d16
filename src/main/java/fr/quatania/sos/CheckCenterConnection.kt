/*
 * Tests whether the SOS center is reachable, using the stored API base URL or a fixed fallback
 * address.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi

internal suspend fun MainActivity.checkCenterConnection(): Boolean {
    val centerUrl = store.apiBaseUrl ?: "https://sos-center.example"
    return SosApi(centerUrl).testCenterConnection()
}
