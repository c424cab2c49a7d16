/*
 * Opens the system location settings screen, falling back to this app's details screen when no
 * activity handles the location action.
 */
package fr.quatania.sos

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class OpenLocationSettings(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        try {
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            // Reached only when no activity resolves the first intent; the package URI points at
            // this app's own details page.
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
        }
    }
}
