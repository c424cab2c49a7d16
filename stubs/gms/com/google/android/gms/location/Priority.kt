// Stand-in for Google Play services' location Priority (com.google.android.gms:play-services-location):
// the one priority the app asks for, served from LocationManager's GPS provider.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
