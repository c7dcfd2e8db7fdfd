// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location), whose
// host app is on no machine here: it answers from Android's own LocationManager, with the real
// Tasks of play-services-tasks.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(private val context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)!!

    /**
     * A current fix from the first enabled provider (balanced power: network before GPS); null when
     * no provider is enabled or none gives a fix in time.
     */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location?> {
        val source = TaskCompletionSource<Location?>()
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { locationManager.isProviderEnabled(it) }
        if (provider == null) {
            source.setResult(null)
            return source.task
        }
        val signal = CancellationSignal()
        cancellationToken.onCanceledRequested { signal.cancel() }
        try {
            LocationManagerCompat.getCurrentLocation(
                locationManager, provider, signal, ContextCompat.getMainExecutor(context),
            ) { location -> source.trySetResult(location) }
        } catch (error: SecurityException) {
            source.setException(error)
        }
        return source.task
    }

    /** The newest last known fix of the enabled providers, or null. */
    val lastLocation: Task<Location?>
        get() = try {
            Tasks.forResult(
                locationManager.getProviders(true)
                    .mapNotNull { locationManager.getLastKnownLocation(it) }
                    .maxByOrNull { it.elapsedRealtimeNanos }
            )
        } catch (error: SecurityException) {
            Tasks.forException(error)
        }
}
