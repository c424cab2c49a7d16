/*
 * Returns the same prebuilt EscortMapHost for any Context it receives.
 */
package fr.quatania.sos.navigation

import android.content.Context

internal class MapHostFactory(private val host: EscortMapHost) : (Context) -> EscortMapHost {
    override fun invoke(it: Context): EscortMapHost = host
}
