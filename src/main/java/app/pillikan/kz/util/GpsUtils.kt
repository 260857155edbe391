package app.pillikan.kz.util

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.LocationRequest

/**
 * Tells its listener whether GPS is on before the caller asks for fixes with locationRequest.
 */
class GpsUtils(private val context: Context, private val locationRequest: LocationRequest) {

    interface OnGpsListener {
        fun gpsStatus(isGPSEnable: Boolean)
    }

    fun turnGPSOn(onGpsListener: OnGpsListener?) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        onGpsListener?.gpsStatus(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    }
}
