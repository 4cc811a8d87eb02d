// Stand-in for the map SDK's marker (a renderer, not rebuilt).
package y0

import com.google.android.gms.maps.model.LatLng
import w0.c_2

class i_2(private val map: c_2, private val position: LatLng, val title: String?, val icon: Any?) {
    private val id = "m" + count++

    fun a() = id

    fun b() = position

    fun remove() {
        map.markers.remove(this)
    }

    private companion object {
        var count = 0
    }
}
