// Stand-in for the map SDK's map (a renderer, not rebuilt): it draws nothing, but keeps its markers,
// camera and listeners, so that a run can tap and move it as a user would.
package w0

import com.google.android.gms.maps.model.LatLng
import y0.i_2

class c_2 {
    class Settings {
        var gesturesEnabled = true

        fun a(enabled: Boolean) {
            gesturesEnabled = enabled
        }
    }

    /** The camera position; [b] is the target's latitude. */
    class Camera(val target: LatLng) {
        val b get() = target.latitude
    }

    val settings = Settings()
    val markers = ArrayList<i_2>()
    var myLocationEnabled = false
    var camera = Camera(LatLng(0.0, 0.0))
    var myLocationButtonListener: (() -> Boolean)? = null
    var markerClickListener: ((i_2) -> Boolean)? = null
    var mapClickListener: ((LatLng) -> Unit)? = null
    var cameraIdleListener: (() -> Unit)? = null

    fun i(enabled: Boolean) {
        myLocationEnabled = enabled
    }

    fun g() = settings

    fun m(listener: () -> Boolean) {
        myLocationButtonListener = listener
    }

    fun l(listener: (i_2) -> Boolean) {
        markerClickListener = listener
    }

    fun k(listener: (LatLng) -> Unit) {
        mapClickListener = listener
    }

    fun j(listener: () -> Unit) {
        cameraIdleListener = listener
    }

    /** Moves the camera, then reports it idle as a map does when it settles. */
    fun h(update: a_2) {
        camera = Camera(update.target)
        cameraIdleListener?.invoke()
    }

    fun d(update: a_2) = h(update)

    fun e() = camera

    /** Adds a marker. */
    fun a(position: LatLng, title: String?, icon: Any?) = i_2(this, position, title, icon).also { markers.add(it) }
}
