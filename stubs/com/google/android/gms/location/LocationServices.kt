// Stand-in for Google Play services' LocationServices (play-services-location): its host, the
// Google Play services app, is on no machine here. The client it gives hands on to Android's own
// LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
