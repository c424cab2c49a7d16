package fr.quatania.sos

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Demande à exclure l'application de l'optimisation de la batterie ;
 * en cas d'échec, ouvre la page de détails de l'application.
 */
@Composable internal fun OpenBatterySettingsAction(): () -> Unit {
    // Read during composition; the returned lambda runs outside it, where LocalContext cannot
    // be read.
    val ctx = LocalContext.current
    return {
        // If the request cannot start, the app details page opens instead; a failure there is
        // not caught.
        runCatching {
            ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${ctx.packageName}")
            })
        }.onFailure {
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)))
        }
    }
}
