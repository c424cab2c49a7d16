// Stand-in for MapLibre Android's org.maplibre.android.MapLibre (the native renderer cannot run on
// the JVM): holds the application context handed to getInstance, nothing more.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
