// Stand-in for Google Play services' LocationResult (com.google.android.gms:play-services-location):
// the positions of one delivery, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
