/*
 * Gives every screen the NciApp state and the device location through LocationManager. Each
 * location call first checks permission with coarse location allowed. Without permission,
 * requestCurrentLocation asks for it, and a granted result leads back into requestCurrentLocation.
 * Subclasses receive fixes and failures by overriding onLocationUpdate and onLocationError, which
 * do nothing here.
 */
package com.talratia.activities

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.google.android.gms.maps.model.LatLng
import com.icsusa.android.shared.activities.BaseActivity
import com.talratia.NciApp
import com.talratia.R

/** The app's activities: app state and the device's location. */
open class NciActivity : BaseActivity() {
    private val locationRequestCode = 9100

    fun nciApp() = application as NciApp

    private fun locationManager() = getSystemService(LOCATION_SERVICE) as LocationManager

    /** The last known fix, or null. */
    val lastLocation: Location?
        get() {
            if (!nciApp().isLocationAllowed(this, true)) return null
            val manager = locationManager()
            // Tries the enabled providers in the order LocationManager lists them and returns the
            // first cached fix found; if none has one, the result is null.
            return manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        }

    fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
            locationRequestCode
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The superclass handles every request code; only this activity's own code also re-checks
        // location.
        if (requestCode == locationRequestCode) onLocationPermissionResult()
    }

    open fun onLocationPermissionResult() {
        if (nciApp().isLocationAllowed(this, true)) requestCurrentLocation()
    }

    /** Asks for one fix, answered by [onLocationUpdate] on the main thread or by [onLocationError]. */
    fun requestCurrentLocation() {
        if (!nciApp().isLocationAllowed(this, true)) {
            requestLocationPermission()
            return
        }
        val manager = locationManager()
        // The passive provider is skipped; with GPS and network both disabled nothing is left, and
        // msg_no_location is reported.
        val provider = manager.getProviders(true).firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
        if (provider == null) {
            onLocationError(getString(R.string.msg_no_location))
            return
        }
        // The fix is delivered on the main looper and flagged as not coming from a user action.
        manager.requestSingleUpdate(provider, { onLocationUpdate(it, false) }, Looper.getMainLooper())
    }

    open fun onLocationUpdate(location: Location, isUserAction: Boolean) {}

    open fun onLocationError(message: String?) {}

    fun toLatLng(location: Location?) = location?.let { LatLng(it.latitude, it.longitude) }
}
