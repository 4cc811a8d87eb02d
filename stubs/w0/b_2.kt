// Stand-in for the map SDK (a renderer, not rebuilt): the camera update factory.
package w0

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object b_2 {
    fun b(latLng: LatLng, zoom: Float) = a_2(latLng, zoom)

    fun a(bounds: LatLngBounds, padding: Int) = a_2(bounds.center, bounds = bounds, padding = padding)
}
