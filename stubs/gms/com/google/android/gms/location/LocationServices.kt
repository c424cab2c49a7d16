// Stand-in for Google Play services' LocationServices (com.google.android.gms:play-services-location):
// hands out the fused client of FusedLocationProviderClient.kt, backed by android.location.LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context)
}
