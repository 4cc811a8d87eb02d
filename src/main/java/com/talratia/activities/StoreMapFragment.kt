/*
 * Manages store markers on a Google map, keyed by store id so each store has at most one marker.
 * prepareMarkers must run before placeStoreMarker: it takes the icon list that NciApp holds, and
 * placeStoreMarker picks an entry by index, 0 for open, 1 for closed and 2 for checked in. The
 * search pin is kept apart from the id map and is replaced on each showSearchPin.
 */
package com.talratia.activities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.talratia.NciApp
import model.Guest
import model.Store

/** The locator's map: one marker a store, and one search pin. */
class StoreMapFragment : SupportMapFragment() {
    /**
     * placeStoreMarker and removeMarker keep this map in step with the markers on the map.
     */
    private val markers = HashMap<Long, Marker>()
    /**
     * Null until prepareMarkers runs; while it is null or too short, getOrNull gives a null icon.
     */
    private var icons: List<Any?>? = null
    private var searchPin: Marker? = null

    /** A solid circle: green for open, grey for closed, blue where the guest is checked in. */
    fun buildMarkerIcon(store: Store, guest: Guest, checkedIn: Boolean, variant: Int): BitmapDescriptor {
        // A 48×48 bitmap with a circle of radius 22 centred at (24, 24), which leaves a 2-pixel
        // margin on each side.
        val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        // The variant indexes markerColors, so only 0, 1 and 2 are in range.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = markerColors[variant] }
        Canvas(icon).drawCircle(24f, 24f, 22f, paint)
        return BitmapDescriptorFactory.fromBitmap(icon)
    }

    /** Replaces the store's marker with a new one, its icon from those [prepareMarkers] took. */
    fun placeStoreMarker(map: GoogleMap, store: Store, guest: Guest, context: Context): Marker {
        // Removing the old marker first prevents a second marker for the same store.
        removeMarker(store.id())
        // A checked-in store takes priority over a closed one: a closed store where the guest is
        // checked in still gets variant 2.
        val variant = if (guest.isCheckedInAt(store.id())) 2 else if (store.isClosed()) 1 else 0
        val icon = icons?.getOrNull(variant) as BitmapDescriptor?
        val marker = map.addMarker(MarkerOptions().position(store.position()).title(store.name()).icon(icon))!!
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
        // The pin is added only once the map is ready, so searchPin stays null until then.
        getMapAsync { searchPin = it.addMarker(MarkerOptions().position(latLng)) }
    }

    fun clearSearchPin() {
        searchPin?.remove()
        searchPin = null
    }

    /**
     * Initialised during construction even though it is declared last, so it is ready before any
     * method runs.
     */
    private val markerColors = intArrayOf(Color.rgb(46, 125, 50), Color.GRAY, Color.rgb(21, 101, 192))
}
