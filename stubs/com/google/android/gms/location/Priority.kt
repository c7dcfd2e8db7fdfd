// Stand-in for Google Play services' location Priority (play-services-location): only the value
// that the app asks for.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}
