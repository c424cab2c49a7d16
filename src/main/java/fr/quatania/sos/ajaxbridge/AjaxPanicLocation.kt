/*
 * Holds one panic position. fromFix copies latitude, longitude and accuracy, while capturedAt
 * takes the clock time when the object is built, not the fix's time.
 */
package fr.quatania.sos.ajaxbridge

import fr.quatania.sos.location.CriticalLocationFix

data class AjaxPanicLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float? = null,
    val capturedAt: Long = System.currentTimeMillis(),
) {
    companion object {
        fun fromFix(fix: CriticalLocationFix): AjaxPanicLocation =
            AjaxPanicLocation(
                latitude = fix.latitude,
                longitude = fix.longitude,
                accuracy = fix.accuracy,
            )
    }
}
