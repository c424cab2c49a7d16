// Stand-in for Google Play services' LocationCallback (com.google.android.gms:play-services-location):
// receives the positions that FusedLocationProviderClient.kt reads from android.location.LocationManager.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}
