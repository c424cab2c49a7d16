package fr.quatania.sos

import fr.quatania.sos.network.SosApi

internal suspend fun MainActivity.refreshAccountCapabilities(url: String) {
    // Failures are ignored, so accountCapabilities keeps its previous value when the request
    // fails.
    runCatching { SosApi(url).accountCapabilities() }
        .onSuccess { capabilities ->
            // Only apply the result if the configured server has not changed meanwhile
            if ((store.apiBaseUrl ?: "https://sos.example") == url) {
                accountCapabilities = capabilities
            }
        }
}
