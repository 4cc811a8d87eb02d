package com.talratia.activities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.android.gms.maps.model.LatLng
import com.talratia.NciApp
import model.Guest
import model.Store
import w0.c_2
import w0.f_2
import y0.i_2

/** The locator's map: one marker a store, and one search pin. */
class StoreMapFragment : f_2() {
    private val markers = HashMap<Long, i_2>()
    private var icons: List<Any?>? = null
    private var searchPin: i_2? = null

    /** A solid circle: green for open, grey for closed, blue where the guest is checked in. */
    fun buildMarkerIcon(store: Store, guest: Guest, checkedIn: Boolean, variant: Int): Bitmap {
        val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = markerColors[variant] }
        Canvas(icon).drawCircle(24f, 24f, 22f, paint)
        return icon
    }

    /** Replaces the store's marker with a new one, its icon from those [prepareMarkers] took. */
    fun placeStoreMarker(map: c_2, store: Store, guest: Guest, context: Context): i_2 {
        removeMarker(store.id())
        val variant = if (guest.isCheckedInAt(store.id())) 2 else if (store.isClosed()) 1 else 0
        val marker = map.a(store.position(), store.name(), icons?.getOrNull(variant))
        markers[store.id()] = marker
        return marker
    }

    fun markerForStore(id: Long) = markers[id]

    fun removeMarker(id: Long) = markers.remove(id)?.apply { remove() }

    /** Takes the icons now kept on the app for the markers placed after this. */
    fun prepareMarkers() {
        icons = (requireContext().applicationContext as NciApp).storeMarkers
    }

    fun showSearchPin(latLng: LatLng) {
        clearSearchPin()
        searchPin = m()?.a(latLng, null, null)
    }

    fun clearSearchPin() {
        searchPin?.remove()
        searchPin = null
    }

    private val markerColors = intArrayOf(Color.rgb(46, 125, 50), Color.GRAY, Color.rgb(21, 101, 192))
}
