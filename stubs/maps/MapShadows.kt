// Stand-in for the map SDK's renderer, which needs Google Play services on a device (not rebuilt): Robolectric
// shadows, named in robolectric.properties. The map draws nothing, but keeps its markers, camera and listeners,
// so that a run can tap and move it as a user would.
package maps

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/** A plain view; the map is handed over once the view exists, then at once. */
@Implements(SupportMapFragment::class)
class ShadowSupportMapFragment {
    var map: GoogleMap? = null
    private val waiting = ArrayList<OnMapReadyCallback>()

    @Implementation
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Handler(Looper.getMainLooper()).post {
            val created = map ?: create(GoogleMap::class.java).also { map = it }
            waiting.forEach { it.onMapReady(created) }
            waiting.clear()
        }
        return FrameLayout(inflater.context)
    }

    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        val current = map
        if (current != null) callback.onMapReady(current) else waiting.add(callback)
    }
}

@Implements(GoogleMap::class)
class ShadowGoogleMap {
    val settings: UiSettings = create(UiSettings::class.java)
    val markers = ArrayList<Marker>()
    private var myLocationEnabled = false
    var camera = CameraPosition.fromLatLngZoom(LatLng(0.0, 0.0), 0f)
    var myLocationButtonListener: GoogleMap.OnMyLocationButtonClickListener? = null
    var markerClickListener: GoogleMap.OnMarkerClickListener? = null
    var mapClickListener: GoogleMap.OnMapClickListener? = null
    var cameraIdleListener: GoogleMap.OnCameraIdleListener? = null

    /**
     * Stores the flag only; the SDK throws SecurityException when the app lacks location
     * permission.
     */
    @Implementation
    fun setMyLocationEnabled(enabled: Boolean) {
        myLocationEnabled = enabled
    }

    @Implementation
    fun isMyLocationEnabled() = myLocationEnabled

    @Implementation
    fun getUiSettings() = settings

    @Implementation
    fun setOnMyLocationButtonClickListener(listener: GoogleMap.OnMyLocationButtonClickListener?) {
        myLocationButtonListener = listener
    }

    @Implementation
    fun setOnMarkerClickListener(listener: GoogleMap.OnMarkerClickListener?) {
        markerClickListener = listener
    }

    @Implementation
    fun setOnMapClickListener(listener: GoogleMap.OnMapClickListener?) {
        mapClickListener = listener
    }

    @Implementation
    fun setOnCameraIdleListener(listener: GoogleMap.OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    /** Moves the camera, then reports it idle as a map does when it settles. */
    @Implementation
    fun moveCamera(update: CameraUpdate) {
        camera = Shadow.extract<ShadowCameraUpdate>(update).position
        cameraIdleListener?.onCameraIdle()
    }

    /**
     * Jumps at once, where the SDK's animateCamera moves the camera over time before it goes idle.
     */
    @Implementation
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    @Implementation
    fun getCameraPosition() = camera

    @Implementation
    fun addMarker(options: MarkerOptions): Marker {
        val marker = create(Marker::class.java)
        Shadow.extract<ShadowMarker>(marker).apply { this.map = this@ShadowGoogleMap; this.options = options }
        markers.add(marker)
        return marker
    }
}

@Implements(Marker::class)
class ShadowMarker {
    @RealObject
    lateinit var marker: Marker
    lateinit var map: ShadowGoogleMap
    lateinit var options: MarkerOptions
    private val id = "m" + count++

    @Implementation
    fun getId() = id

    @Implementation
    fun getPosition(): LatLng = options.position

    @Implementation
    fun getTitle(): String? = options.title

    @Implementation
    fun remove() {
        map.markers.removeIf { it === marker }
    }

    private companion object {
        var count = 0
    }
}

/** A camera update: the target and zoom, or the bounds' centre. */
@Implements(CameraUpdate::class)
class ShadowCameraUpdate {
    lateinit var position: CameraPosition
}

@Implements(CameraUpdateFactory::class)
object ShadowCameraUpdateFactory {
    @JvmStatic
    @Implementation
    fun newLatLngZoom(latLng: LatLng, zoom: Float) =
        create(CameraUpdate::class.java).also { Shadow.extract<ShadowCameraUpdate>(it).position = CameraPosition.fromLatLngZoom(latLng, zoom) }

    /**
     * Ignores the padding and uses zoom 0, where the SDK picks the zoom that fits the bounds
     * inside the padding.
     */
    @JvmStatic
    @Implementation
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = newLatLngZoom(bounds.center, 0f)
}

@Implements(BitmapDescriptorFactory::class)
object ShadowBitmapDescriptorFactory {
    /**
     * Needs no setup, where the SDK's factory throws until the maps SDK is initialized.
     */
    @JvmStatic
    @Implementation
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(ObjectWrapper.wrap(image))
}

/** An instance of an SDK class, on a delegate that answers nothing: the shadows above do the work. */
private fun <T> create(type: Class<T>): T {
    val constructor = type.declaredConstructors.single { it.parameterTypes.singleOrNull()?.isInterface == true }.apply { isAccessible = true }
    val delegateType = constructor.parameterTypes.single()
    // SDK methods without a shadow get null from this delegate, or throw NullPointerException
    // where they return a primitive.
    return type.cast(constructor.newInstance(Proxy.newProxyInstance(delegateType.classLoader, arrayOf(delegateType)) { _, _, _ -> null }))
}
