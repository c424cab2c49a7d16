/*
 * Takes a stored appearance and ignores it, so no state changes.
 */
package fr.quatania.sos

internal object SosAppThemeAppearance {
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(
        storedAppearance: AppAppearance,
    ) {
        // Appearance changes are ignored.
    }
}
