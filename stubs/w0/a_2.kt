// Stand-in for the map SDK (a renderer, not rebuilt): a camera update, to a target and zoom or to bounds.
package w0

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class a_2(val target: LatLng, val zoom: Float = 0f, val bounds: LatLngBounds? = null, val padding: Int = 0)
