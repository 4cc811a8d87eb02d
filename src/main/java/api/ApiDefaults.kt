/*
 * Holds the fixed fallback map position used without any saved location.
 */
package api

import com.google.android.gms.maps.model.LatLng

object ApiDefaults {
    /** The map's centre when there is no last location. */
    fun defaultLocation() = LatLng(40.7128, -74.0060)
}
