/*
 * Shows nearby stores on a map and drives a guest's check-in flow from that map. A search starts
 * from the current location, a typed address (taken from a cache or geocoded) or a stored
 * location. Each search goes through applySearchLocation and fetchNearbyStores to the StoreService
 * with a callback and a tag Pair, and the callback turns the response into a StoreSearchResult for
 * handleStoreSearchResult to parse and place on the map. Placed stores are tracked in three shared
 * structures: storeCache, storesByMarkerId and recentStoreIds, capped at 100 entries by
 * trimMarkerCache. The handler exists from onCreate or onResume until onPause; it gates most work
 * and runs a 30-second refresh, while firstLoad, refreshPending and launchedActivity track the
 * first camera framing and account refreshes.
 */
package com.talratia.activities

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat

import api.ApiCallback
import api.ApiDefaults
import api.ApiResponse

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.talratia.R
import com.talratia.services.ServiceException
import com.talratia.services.StoreService
import com.talratia.views.BackArrowCanvas
import com.icsusa.android.shared.activities.BaseActivity
import com.icsusa.android.shared.view.ICSEditText

import model.Guest
import model.Store
import model.StoreParser
import model.StoreSearchResult
import model.Utils

import java.text.ParseException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

import org.apache.http.client.methods.HttpPost
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import search.LocatorSource

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class LocatorActivity : NciActivity() {
    /**
     * Null from onPause until onResume; isHandlerAlive checks it, so searches, toasts and refresh
     * scheduling do nothing while the activity is paused.
     */
    private var handler: Handler? = null
    /**
     * Set by confirmArrival; dismissProgressOnUi clears it only when the dialog was still showing.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Created in onCreate; every use goes through !!, so a call made before onCreate throws.
     */
    private var service: StoreService? = null
    /**
     * Set true in onResume and cleared by the first handled marker tap, so further taps are
     * ignored until the activity resumes again.
     */
    private var awaitingMarkerResult: Boolean = false
    /**
     * Set when this activity starts another screen; onStop reads it to leave refreshPending alone
     * for that stop, then resets it.
     */
    private var launchedActivity: Boolean = false

    private val requestCode = 9000
    /**
     * Delay in milliseconds before the automatic search that scheduleRefresh posts.
     */
    private val refreshInterval = 30_000L
    private val storeParser = StoreParser()
    /**
     * Keyed by each marker's id, not by store id.
     */
    private val storesByMarkerId = HashMap<String, Store>()
    /**
     * Store id to Store; addStoreMarker keeps one instance per id here, and updateCheckInState
     * looks up the guest's store in it.
     */
    private val storeCache = LongSparseArray<Store>()
    /**
     * Store ids ordered from least to most recently placed; each id appears once, because
     * addStoreMarker removes an id before appending it.
     */
    private val recentStoreIds = ArrayList<Long>()
    /**
     * True until showStores first frames the camera; while it is true, camera idle events are
     * ignored and onStart and onResume skip their refreshes.
     */
    private var firstLoad = true
    /**
     * Gates requestInitialData so the account is refreshed once per pending period; onStop sets it
     * again unless this activity launched another screen.
     */
    private var refreshPending = true

    // UI bindings
    private lateinit var mapFragment: StoreMapFragment
    private var searchField: ICSEditText? = null

    /**
     * Returns true for every editor action, so all of them are consumed, but only the search
     * action starts a search.
     */
    private val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) searchTypedAddress()
        true
    }

    /**
     * Runs before the keyboard sees the key; consuming back makes it close the keyboard and drop
     * search focus instead of leaving the activity, while other keys pass through.
     */
    private fun hideKeyboardOnBack(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissSearchAndGetText()
            return true
        }
        return false
    }

    /**
     * The source and the last address are recorded even when the text is empty, such as when the
     * field had no focus and dismissSearchAndGetText returned "", but no search runs then.
     */
    private fun searchTypedAddress() {
        val address = dismissSearchAndGetText()
        nciApp().setLocationSource(LocatorSource.MANUAL_ADDRESS)
        nciApp().setLastSearchedAddress(address)
        if (address.isNotEmpty()) {
            searchAddress(address)
        }
    }

    /**
     * Used for searches by position; its tag must be a Pair of LocatorSource and LatLng, as
     * onNearbyResponseLocation expects.
     */
    private val locationCallback = ApiCallback { result -> onNearbyResponseLocation(result) }

    private val checkInStatusCallback = ApiCallback { result -> onCheckInStatusResponse(result) }

    /**
     * Switches to the UI thread and then waits for the map before showResultOnMap handles the
     * status.
     */
    private fun onCheckInStatusResponse(result: ApiResponse?) {
        runOnUiThread {
            mapFragment.getMapAsync { googleMap -> onCheckInStatus(result, googleMap) }
        }
    }

    private val geocodeCallback = ApiCallback { result -> onGeocodeResult(result) }
    /**
     * Used for typed address searches; its tag is a Pair of the address text and its position.
     */
    private val manualAddressCallback = ApiCallback { result -> onManualAddressResult(result) }

    private fun onManualAddressResult(result: ApiResponse?) {
        if (result == null) return

        @Suppress("UNCHECKED_CAST")
        val addressData = result.tag() as Pair<String?, LatLng>? ?: return
        val searchResult = StoreSearchResult.from(
            result, addressData.first, LocatorSource.MANUAL_ADDRESS, addressData.second
        )
        handleStoreSearchResult(searchResult)
    }

    /**
     * Errors and null responses are reported and shown as no results, and a null position means
     * the address was not found. A found position is cached under the address text so that
     * searchAddress can skip geocoding next time, and the search then runs on the UI thread.
     */
    private fun onGeocodeResult(result: ApiResponse?) {
        if (result == null || result.isError()) {
            val throwable = result?.error()
            val errors = result?.errors() ?: emptyList()
            // The tag carries the searched address and is passed on as the error's context id.
            val contextId = result?.tag() as String?
            BaseActivity.reportError(throwable, errors, contextId)
            showMessage(getString(R.string.msg_no_results))
            return
        }

        val position = result.data() as LatLng?
        if (position == null) {
            showMessage(getString(R.string.msg_cannot_find_address))
            return
        }
        val address = result.tag() as String?
        if (address != null) {
            nciApp().cacheAddressLocation(address, position)
        }
        runOnUiThread { saveAddressSearch(address, position) }
    }

    private fun searchAddress(address: String) {
        // A position cached for this address is used as is. Otherwise the service geocodes it.
        val cached = nciApp().getCachedAddressLocation(address)
        if (cached != null) {
            applyManualAddressLocation(address, cached)
        } else {
            service!!.geocode(address, geocodeCallback)
        }
    }

    private fun saveAddressSearch(address: String?, location: LatLng) {
        applyManualAddressLocation(address, location)
    }

    /**
     * Run by refreshRunnable. With no current location nothing happens, and since only
     * handleStoreSearchResult schedules a refresh, the periodic refresh chain stops there.
     */
    private fun searchAtCurrentLocation() {
        val location = nciApp().currentLocation ?: return
        // The refreshMode of the stored source is used for this search and stored again by
        // applySearchLocation.
        val source = nciApp().locationSource.refreshMode()
        // The check-in status is fetched with each refresh, alongside the store search.
        fetchCheckInStatus()
        applySearchLocation(location, source, locationCallback, Pair.create(source, location))
    }

    private fun moveToLocation(location: LatLng, source: LocatorSource) {
        // The camera jumps to zoom 13 before the search starts, so the map moves even if the
        // search returns nothing.
        moveMapCamera(CameraUpdateFactory.newLatLngZoom(location, 13.0f))
        applySearchLocation(location, source, locationCallback, Pair.create(source, location))
    }

    private fun initMap(googleMap: GoogleMap) {
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) for a held permission; either fine or
        // coarse location is enough.
        val locationGranted =
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 ||
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0

        if (!locationGranted) {
            // Without permission the my-location layer stays off; onLocationPermissionResult
            // enables it once the user grants access.
            requestLocationPermission()
        } else {
            googleMap.isMyLocationEnabled = true
        }

        googleMap.uiSettings.setAllGesturesEnabled(true)

        googleMap.setOnMyLocationButtonClickListener { onMyLocationButtonClick() }
        googleMap.setOnMarkerClickListener { onMarkerInfoClick(it) }
        googleMap.setOnMapClickListener { onMapTouched(it) }
        // onCameraIdle ignores idle events until showStores has cleared firstLoad.
        googleMap.setOnCameraIdleListener { onCameraIdle(googleMap) }

        // getLastKnownLatLng already falls back to the default when there is no last location, so
        // this default covers only its IllegalStateException case.
        val center = getLastKnownLatLng() ?: ApiDefaults.defaultLocation()
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13.0f))
    }

    private fun onMyLocationButtonClick(): Boolean {
        onCurrentLocationClick(null)
        // Returning false lets the map also run its default behaviour of moving the camera to the
        // user's location.
        return false
    }

    private fun onMarkerInfoClick(marker: Marker): Boolean {
        onMarkerClicked(marker)
        // Returning true consumes the tap, so the map neither centers on the marker nor opens an
        // info window.
        return true
    }

    /**
     * A map tap only dismisses the search input when the search field has focus; otherwise it is
     * ignored.
     */
    private fun onMapTouched(location: LatLng) {
        if (searchField?.hasFocus() == true) {
            dismissSearchAndGetText()
        }
    }

    private fun onCameraIdle(googleMap: GoogleMap) {
        if (!firstLoad) {
            onCameraMoved(googleMap)
        }
    }

    /**
     * Camera latitude at the last marker re-placement; 0.0 means no re-placement has happened yet.
     */
    private var lastLatitude = 0.0

    /**
     * Measured in degrees of latitude only; longitude changes are never compared.
     */
    private val cameraMoveThreshold = 0.2

    /**
     * The source is set to MANUAL_LOCATION after the location request is made; onLocationUpdate
     * reads it when moving to the new location.
     */
    fun onCurrentLocationClick(view: View?) {
        requestCurrentLocation()
        nciApp().setLocationSource(LocatorSource.MANUAL_LOCATION)
    }

    fun searchBarBackPressed(view: View) {
        onBackPressed()
    }

    override fun onLocationPermissionResult() {
        super.onLocationPermissionResult()
        // Permissions are checked again after the result, and the my-location layer is switched on
        // or off to match.
        mapFragment.getMapAsync { googleMap -> enableMyLocationLayer(googleMap) }
    }

    override fun onLocationUpdate(location: Location, isUserAction: Boolean) {
        super.onLocationUpdate(location, isUserAction)
        // Every update is stored as the search location and saved, but only updates not caused by
        // a user action, and that convert to a non-null LatLng, move the map and search.
        val latLng = toLatLng(location)
        nciApp().setSearchLocation(latLng)
        nciApp().saveLocation()
        if (!isUserAction && latLng != null) {
            moveToLocation(latLng, nciApp().locationSource)
        }
    }

    private fun enableMyLocationLayer(googleMap: GoogleMap) {
        val permissionGranted =
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 ||
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0
        googleMap.isMyLocationEnabled = permissionGranted
    }

    private fun restoreLastStoreMarker(googleMap: GoogleMap) {
        // Redraws the marker of the last store after resume, so it is visible before any new
        // search returns.
        val lastStore = nciApp().lastStore
        if (lastStore != null) {
            addStoreMarker(googleMap, lastStore)
        }
    }

    /**
     * When no store is cached yet and an address was searched earlier, that address is searched as
     * a fallback so the map is not left empty.
     */
    override fun onLocationError(message: String?) {
        super.onLocationError(message)
        showMessage(message)
        val address = nciApp().lastSearchedAddress
        if (address != null && storeCache.isEmpty()) {
            searchAddress(address)
        }
    }

    override fun onStart() {
        super.onStart()
        nciApp().setCurrentActivity(this)
        // Before the first load, showStoresOnMap binds the buttons instead, once stores are
        // cached.
        if (!firstLoad) {
            updateCheckInState()
        }
    }

    override fun onStop() {
        super.onStop()
        nciApp().setCurrentActivity(null)
        // Stops caused by opening a store screen or the license screen keep refreshPending false;
        // any other stop marks the account refresh as pending again.
        if (!launchedActivity) {
            refreshPending = true
        }
        launchedActivity = false
    }

    /**
     * Can be called from any thread, as handleCheckInResponse does from its API callback.
     */
    protected fun dismissProgressDialog() {
        runOnUiThread { dismissProgressOnUi() }
    }

    private fun dismissProgressOnUi() {
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                progressDialog = null
            } else {
                // A dialog no longer showing is cancelled instead, which also notifies the cancel
                // listener set in confirmArrival; the reference is kept in that case.
                it.cancel()
            }
        }
    }

    /**
     * Buttons are hidden when the guest's store is not cached, has check-in disabled, the guest's
     * check-in id is 0, or the store requires arrival the guest has not reported. For example, a
     * cached check-in-enabled store that requires arrival, with check-in id 42 and hasArrived
     * false, hides both buttons.
     */
    fun updateCheckInState() {
        val checkIn = nciApp().guest
        val store = storeCache.get(checkIn.storeId())
        val hideButtons =
            store == null || !store.isCheckInEnabled() || checkIn.checkInId() == 0L ||
                store.requiresArrival() && !checkIn.hasArrived()

        runOnUiThread { bindCheckInButtons(hideButtons, checkIn, store) }
    }

    private fun bindCheckInButtons(
        hideButtons: Boolean,
        checkIn: Guest,
        store: Store?,
    ) {
        // Both views must exist in the layout; !! throws otherwise.
        val checkInButton = findViewById<Button>(R.id.check_in_button)!!
        val rtiAddCallButton = findViewById<View>(R.id.return_to_init_call)!!

        // Uses the brand's accent color, or blue when the brand has none.
        val color = nciApp().getBrand(null)
            .colors?.accentColor
            ?: Color.BLUE
        checkInButton.backgroundTintList = Utils.tintList(color)

        // Map gestures follow hideButtons, so they are turned off while a check-in button or the
        // arrival panel is shown.
        mapFragment.getMapAsync { googleMap -> setUiSettingsEnabled(hideButtons, googleMap) }
        if (hideButtons) {
            checkInButton.visibility = View.GONE
            rtiAddCallButton.visibility = View.GONE
            return
        }
        // For walk-in-only stores only a CONFIRMED status shows the arrival panel; other stores
        // also show it once the guest has been notified.
        val showRtiLayout =
            if (store?.isWalkInOnly() == true) {
                checkIn.status() == Guest.Status.CONFIRMED.ordinal
            } else {
                checkIn.isNotified() || checkIn.status() == Guest.Status.CONFIRMED.ordinal
            }
        if (showRtiLayout || checkIn.isCheckedIn()) {
            // Show the Info Panel that has the "I've arrived"
            checkInButton.visibility = View.GONE
            rtiAddCallButton.visibility = View.VISIBLE

            val rtiIcon = findViewById<ImageView>(R.id.return_to_init_call_icon)!!
            val rtiText = findViewById<TextView>(R.id.return_to_init_call_text)!!
            // A checked-in guest takes precedence over the arrival prompt, even when showRtiLayout
            // is also true.
            if (checkIn.isCheckedIn()) {
                rtiIcon.setImageResource(R.drawable.directions_check)
                rtiText.text =
                    "${resources.getString(R.string.default_checked_in)} ${resources.getString(
                        R.string.default_return_to)}"
            } else if (showRtiLayout) {
                rtiIcon.setImageResource(R.drawable.directions_walk)
                val rtiPlainText =
                    """
                    ${getString(R.string.confirm_check_in_message, store?.name())}
                    ${getString(R.string.i_ve_arrived)}
                    """.trimIndent()
                val rtiSpannableString =
                    SpannableString(rtiPlainText).apply {
                        // The span starts at the length of the confirmation message, so the line
                        // break and the second line are drawn at 0.8 of the normal size; with a
                        // 20-character message it covers index 20 to the end.
                        setSpan(
                            RelativeSizeSpan(0.8f),
                            getString(R.string.confirm_check_in_message, store?.name()).length,
                            rtiPlainText.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                rtiText.text = rtiSpannableString
            }
        } else if (store?.isWalkInOnly() != true) {
            // Show the "Check in to ____"
            checkInButton.text = getString(R.string.check_into_button_text, store?.name())
            checkInButton.visibility = View.VISIBLE
            rtiAddCallButton.visibility = View.GONE

            // The check-in button is disabled while the app reports itself busy.
            checkInButton.isEnabled = !nciApp().isBusy
        } else {
            // A walk-in-only store whose guest is neither confirmed nor checked in shows neither
            // button.
            checkInButton.visibility = View.GONE
            rtiAddCallButton.visibility = View.GONE
        }
    }

    private fun setUiSettingsEnabled(enabled: Boolean, googleMap: GoogleMap) {
        googleMap.uiSettings.setAllGesturesEnabled(enabled)
    }

    /**
     * Does nothing once the fragment's view is gone. For a non-silent source, or on the first
     * load, up to three stores plus the search location frame the camera with 150 px padding. For
     * example, 10 stores place stores 0 to 2 first and then stores 3 to 9 after prepareMarkers,
     * while a silent refresh after the first load places all 10 after prepareMarkers.
     */
    protected fun showStores(
        googleMap: GoogleMap,
        stores: List<Store>,
        locatorSource: LocatorSource,
        location: LatLng?,
    ) {
        if (mapFragment.view == null) return

        // Marker icons are built from the first batch of stores and only while the app holds none
        // yet.
        if (nciApp().storeMarkers == null) {
            val markerData = buildStoreMarkers(stores)
            nciApp().setStoreMarkers(markerData)
        }

        val count = stores.size
        if (count > 0) {
            // The stores that framed the camera are skipped in the second pass
            var shown = 0
            if (!locatorSource.isSilent() || firstLoad) {
                // Cleared before the camera animation, so the idle events that follow it can reach
                // onCameraMoved.
                firstLoad = false
                val builder = LatLngBounds.builder()
                val initialSize = minOf(3, count)

                for (i in 0 until initialSize) {
                    builder.include(
                        addStoreMarker(googleMap, stores[i])
                        .position
                    )
                }
                shown = initialSize

                location?.let { builder.include(it) }
                animateMap(CameraUpdateFactory.newLatLngBounds(builder.build(), 150))
                // A searched address shows a pin at its position unless it equals the profile's
                // home address, in which case the pin is cleared; a manual location search also
                // clears it.
                if (locatorSource == LocatorSource.MANUAL_ADDRESS) {
                    if (nciApp().lastSearchedAddress != null &&
                        nciApp().lastSearchedAddress == nciApp().profile.homeAddress()
                    ) {
                        mapFragment.clearSearchPin()
                    } else if (location != null) {
                        mapFragment.showSearchPin(location)
                    }
                } else if (locatorSource == LocatorSource.MANUAL_LOCATION) {
                    mapFragment.clearSearchPin()
                }
            }

            mapFragment.prepareMarkers()
            for (i in shown until count) {
                addStoreMarker(googleMap, stores[i])
            }
        } else if (!locatorSource.isSilent()) {
            // An empty non-silent result cancels the refresh that handleStoreSearchResult just
            // posted and tells the user; a silent empty result keeps it and shows nothing.
            cancelRefreshTimer()
            showMessage("No stores found near search location")
        }
    }

    /**
     * Adds a store marker and returns its [Marker].
     */
    private fun addStoreMarker(
        googleMap: GoogleMap,
        store: Store,
    ): Marker {
        var loadedStore = store
        val cachedStore = storeCache.get(loadedStore.id())
        // The cached instance is updated and reused, so existing references to it, such as values
        // in storesByMarkerId, see the new data.
        if (cachedStore != null && cachedStore != loadedStore) {
            cachedStore.updateFrom(loadedStore)
            loadedStore = cachedStore
        }

        // Read before placing, so the marker id from before the redraw can be compared with the
        // new one.
        val previousMarker = mapFragment.markerForStore(loadedStore.id())
        val storeMarker =
            mapFragment.placeStoreMarker(googleMap, loadedStore, nciApp().guest, this)
        // When redrawing gives the store a marker with a different id, the old key is
        // dropped so it no longer points at this store.
        if (previousMarker != null && storeMarker.id != previousMarker.id) {
            storesByMarkerId.remove(previousMarker.id)
        }
        storesByMarkerId[storeMarker.id] = loadedStore
        storeCache.put(loadedStore.id(), loadedStore)
        // Removing and then appending moves the id to the newest end; for example [5, 7, 9] with 7
        // placed again becomes [5, 9, 7].
        recentStoreIds.remove(loadedStore.id())
        recentStoreIds.add(loadedStore.id())
        // Trims after every insertion, so the list never stays above 100 ids between calls.
        trimMarkerCache()
        return storeMarker
    }

    /**
     * Release the oldest markers whenever we stored more than 100 in memory.
     */
    private fun trimMarkerCache() {
        // recentStoreIds is ordered oldest first, so index 0 is evicted until 100 remain. For
        // example, adding the 101st id drops exactly one store from the cache, the map and
        // storesByMarkerId.
        while (recentStoreIds.size > 100) {
            val store = recentStoreIds.removeAt(0)
            storeCache.remove(store)
            val marker = mapFragment.removeMarker(store)
            // When the fragment returns no marker, removing a null key leaves the map unchanged.
            storesByMarkerId.remove(marker?.id)
        }
    }

    /**
     * Picks the next screen from the tapped store. A guest checked in at this store gets the
     * confirmation screen in cancel mode. A negative wait time, any existing check-in, a nonzero
     * status code or a closed store leads to the store info screen, and otherwise the check-in
     * screen opens.
     */
    private fun onMarkerClicked(marker: Marker) {
        if (!awaitingMarkerResult) return

        val store = storesByMarkerId[marker.id] ?: return
        awaitingMarkerResult = false
        nciApp().setSelectedStore(store)
        val checkInInfo = nciApp().guest

        val nextActivity =
            if (checkInInfo.isCheckedInAt(store.id())) {
                Intent(this, CheckInConfirmation::class.java).apply {
                    putExtra("CancelMode", true)
                }
            } else if (
                store.waitTime() < 0 ||
                checkInInfo.hasCheckIn() ||
                store.statusCode() != 0 ||
                store.isClosed()
            ) {
                Intent(this, StoreInfo::class.java)
            } else {
                Intent(this, CheckIn::class.java)
            }

        nextActivity.putExtra("BackButtonTextKey", getString(R.string.locator))
        startActivityForResult(nextActivity, 1)
        // Both flags keep the coming onStop from marking an account refresh as pending.
        launchedActivity = true
        refreshPending = false
    }

    /*
     * Handle the response result after performing a store search (which includes GPS, address, etc).
     */
    private fun onNearbyResponseLocation(result: ApiResponse?) {
        // The searched position serves both as the result's label and as its location.
        if (result == null) return

        @Suppress("UNCHECKED_CAST")
        val locationData = result.tag() as Pair<LocatorSource, LatLng>? ?: return
        val searchResult = StoreSearchResult.from(
            result, locationData.second, locationData.first, locationData.second
        )
        handleStoreSearchResult(searchResult)
    }

    private fun onCheckInStatus(result: ApiResponse?, map: GoogleMap) {
        showResultOnMap(map, result)
    }

    /**
     * Re-places markers the first time and whenever the latitude has moved at least 0.2 since the
     * last re-placement. For example, with a last value of 40.0, a camera at 40.15 is skipped,
     * while 40.25 re-places markers and becomes the new last value; panning east or west alone
     * never triggers it.
     */
    private fun onCameraMoved(googleMap: GoogleMap) {
        val currentLatitude = googleMap.cameraPosition.target.latitude

        if (lastLatitude == 0.0 || !(Math.abs(lastLatitude - currentLatitude) < cameraMoveThreshold)) {
            lastLatitude = currentLatitude

            // The values are copied because addStoreMarker changes storesByMarkerId while the loop
            // runs.
            val currentLoadedStores = ArrayList(storesByMarkerId.values)
            val filteredStores = ArrayList<Store>()
            for (store in currentLoadedStores) {
                // Only stores with a positive rank are re-placed. Others stay in storesByMarkerId
                // but are not re-added here.
                if (store.rank() > 0) {
                    filteredStores.add(store)
                }
            }

            mapFragment.prepareMarkers()
            for (store in filteredStores) {
                addStoreMarker(googleMap, store)
            }
        }
    }

    /**
     * All of these wrappers only refresh the check-in buttons or fetch the check-in status again.
     */
    private fun refreshAfterError() {
        updateCheckInState()
    }

    private fun refreshAfterFailure() {
        updateCheckInState()
    }

    private fun refreshSearchUi() {
        refreshViews()
    }

    private fun refreshViews() {
        updateCheckInState()
    }

    private fun retryCheckInStatus() {
        fetchCheckInStatus()
    }

    /**
     * Tries to fetch the Current location if it is available.
     */
    private fun getLastKnownLatLng(): LatLng? =
        try {
            val location = lastLocation
            if (location != null) LatLng(location.latitude, location.longitude) else ApiDefaults.defaultLocation()
        } catch (e: IllegalStateException) {
            Log.w("Location", e)
            null
        }

    /**
     * The returned request is kept, so cancelling the progress dialog can abort it.
     */
    private fun buildArrivalRequest(): HttpPost = service!!.confirmArrival(
        nciApp().guest.checkInId(),
        nciApp().guest.checkInKey(),
        ApiCallback { result -> handleCheckInResponse(result) }
    )

    /**
     * The guest's store gets a marker only when it is already in storeCache.
     */
    private fun placeGuestStoreMarker(guest: Guest, googleMap: GoogleMap) {
        val guestStore = storeCache.get(guest.storeId())
        if (guestStore != null) {
            addStoreMarker(googleMap, guestStore)
        }
    }

    /**
     * The next automatic refresh is scheduled first, so it runs whether the search failed or
     * succeeded. Error and parse failures are reported, and the user only sees a message for
     * non-silent sources.
     */
    protected fun handleStoreSearchResult(result: StoreSearchResult) {
        scheduleRefresh()
        if (result.isError()) {
            BaseActivity.reportError(result.error(), result.errors(), result.tag())
            if (!result.source.isSilent()) {
                showMessage(getString(R.string.msg_no_results))
            }
        } else {
            try {
                // Null data is parsed as an empty array, which gives an empty store list.
                val list = storeParser.parseStores(result.data() as JSONArray? ?: JSONArray())

                // Cap the results at 90 stores.
                val stores = if (list.size >= 90)
                    list.subList(0, 90)
                else
                    list

                runOnUiThread { showStoresOnMap(stores, result.source, result.location) }
            } catch (e: JSONException) {
                BaseActivity.reportError(e, result.errors(), result.tag())
                if (!result.source.isSilent()) {
                    showMessage(getString(R.string.msg_no_results))
                }
            } catch (e: ParseException) {
                BaseActivity.reportError(e, result.errors(), result.tag())
                if (!result.source.isSilent()) {
                    showMessage(getString(R.string.msg_no_results))
                }
            }
        }
    }

    private fun showStoresOnMap(
        stores: List<Store>,
        source: LocatorSource,
        location: LatLng
    ) {
        mapFragment.getMapAsync { googleMap ->
            val wasFirstLoad = firstLoad
            showStores(googleMap, stores, source, location)
            if (wasFirstLoad) {
                updateCheckInState()
            }
        }
    }

    /**
     * Clearing the text then focuses the field and shows the keyboard through onSearchRequested.
     */
    fun clearSearchBar(view: View) {
        searchField?.text?.clear()
        onSearchRequested()
    }

    /**
     * The request is built before the dialog is shown; cancelling the dialog aborts it and rebinds
     * the buttons.
     */
    private fun confirmArrival() {
        val postRequest = buildArrivalRequest()
        progressDialog =
            ProgressDialog.show(
                this,
                getString(R.string.checking_in),
                getString(R.string.default_busy_checking_in)
            )
        progressDialog?.setOnCancelListener { dialog -> onConfirmCancel(postRequest, dialog) }
    }

    private fun onConfirmCancel(
        arrivalRequest: HttpPost,
        dialog: DialogInterface,
    ) {
        arrivalRequest.abort()
        updateCheckInState()
    }

    /**
     * Parses the guest from the status data. A result code of -2 or a 404 error clears a matching
     * check-in; a status past WAITING marks the guest as updated, and WAITING starts watching the
     * queue with the cached store, which may be null. Other errors are only reported.
     */
    protected fun showResultOnMap(googleMap: GoogleMap, result: ApiResponse?) {
        val guestCheckin = result?.data() as JSONObject?

        if (result != null && guestCheckin != null && !result.isError()) {
            val exception = nciApp().parseGuest(guestCheckin)
            if (exception != null) {
                BaseActivity.reportError(exception, result.errors(), result.tag())
            }
            val guest = nciApp().guest
            if (guest.resultCode() == -2) {
                // The tag holds the check-in id; a missing tag becomes 0, which matches only a
                // guest whose check-in id is 0.
                val requestId = result.tag() as Long?
                applyGuestUpdate(requestId ?: 0)
                requestInitialData()
            } else {
                if (guest.status() > Guest.Status.WAITING.ordinal) {
                    nciApp().setGuestUpdated(true)
                } else if (guest.status() == Guest.Status.WAITING.ordinal) {
                    val store = storeCache.get(guest.storeId())
                    nciApp().watchQueue(service!!, store)
                }
                updateCheckInState()
                runOnUiThread { placeGuestStoreMarker(guest, googleMap) }
            }
        } else {
            val throwable = result?.error()
            if (throwable is ServiceException && throwable.statusCode() == 404) {
                val requestId = result?.tag() as Long?
                applyGuestUpdate(requestId ?: 0)
            } else {
                val errors = result?.errors() ?: emptyList()
                val contextId = result?.tag() as Long?
                BaseActivity.reportError(throwable, errors, contextId)
            }
        }
    }

    /**
     * Clears the check-in only when it still has the requested id, so a late response for an
     * earlier check-in cannot clear a newer one.
     */
    private fun applyGuestUpdate(requestId: Long) {
        runOnUiThread {
            if (nciApp().guest.checkInId() == requestId) {
                // Read before clearCheckIn, so the marker redrawn afterwards is the one for the
                // store of the cleared check-in.
                val checkedInStoreId = nciApp().guest.storeId()
                nciApp().guest.clearCheckIn()
                nciApp().saveGuest()
                nciApp().setGuestUpdated(true)
                updateCheckInState()
                mapFragment.getMapAsync { googleMap -> placeStoreMarkerById(checkedInStoreId, googleMap) }
            }
        }
    }

    private fun placeStoreMarkerById(storeId: Long, googleMap: GoogleMap) {
        val targetStore = storeCache.get(storeId)
        if (targetStore != null) {
            addStoreMarker(googleMap, targetStore)
        }
    }

    /**
     * The progress dialog is dismissed first on every path. Errors show the service's message or a
     * generic one. On success the status from the JSON, or 0 when data is null, is saved, and a
     * missing "status" key makes getInt throw JSONException.
     */
    private fun handleCheckInResponse(result: ApiResponse?) {
        dismissProgressDialog()
        if (result == null || result.isError()) {
            val throwable = result?.error()
            val errors = result?.errors() ?: emptyList()
            val contextId = result?.tag() as Long?
            BaseActivity.reportError(throwable, errors, contextId)
            showMessage(if (throwable is ServiceException) throwable.message else getString(R.string.check_out_checkin_error))
            runOnUiThread { refreshAfterError() }
            return
        }
        try {
            val status = (result.data() as JSONObject?)?.getInt("status") ?: 0
            nciApp().guest.setStatus(status)
            nciApp().saveGuest()
            nciApp().setGuestUpdated(true)
        } catch (e: JSONException) {
            if (Log.isLoggable("Nearby", Log.WARN)) {
                Log.w("Nearby", e)
            }
            showMessage(getString(R.string.check_out_checkin_error))
            runOnUiThread { refreshAfterFailure() }
            return
        }

        runOnUiThread { refreshSearchUi() }
    }

    /**
     * Runs the account refresh once and then clears the flag until onStop sets it again.
     */
    fun requestInitialData() {
        if (refreshPending) {
            refreshPending = false
            service!!.refreshAccount(nciApp().profile.accountId())
        }
    }

    /**
     * Skipped while the window is inactive. With no check-in id, no network status call is made;
     * the account refresh and the button update run instead.
     */
    protected fun fetchCheckInStatus() {
        if (!window.isActive) return
        val checkInInfo = nciApp().guest
        if (checkInInfo.checkInId() == 0L) {
            requestInitialData()
            updateCheckInState()
            return
        }
        service!!.fetchCheckIn(
            checkInInfo.checkInId(),
            checkInInfo.checkInKey(),
            checkInStatusCallback
        )
    }

    /**
     * Returns an empty list when there are no stores, none has check-in enabled, or location is
     * not allowed. Otherwise it builds three icons from the first store with indices 0, 1 and 2,
     * and only the third is built with the true flag.
     */
    fun buildStoreMarkers(stores: List<Store>?): ArrayList<Any?> {
        val checkInInfo = nciApp().guest
        val markerData = ArrayList<Any?>()
        if (stores.isNullOrEmpty()) return markerData

        var hasStoreType = false
        for (store in stores) {
            if (store.isCheckInEnabled()) {
                hasStoreType = true
                break
            }
        }

        if (!hasStoreType) return markerData
        if (!nciApp().isLocationAllowed(this, true)) return markerData

        val store = stores[0]

        markerData.add(mapFragment.buildMarkerIcon(store, checkInInfo, false, 0))
        markerData.add(mapFragment.buildMarkerIcon(store, checkInInfo, false, 1))
        markerData.add(mapFragment.buildMarkerIcon(store, checkInInfo, true, 2))
        return markerData
    }

    fun onPoweredByClick(view: View) {
        val poweredBy = Intent(this, LicensePreview::class.java)
        poweredBy.putExtra("BackButtonTextKey", getString(R.string.locator))
        startActivity(poweredBy)
        // Marked as a launch by this activity, so onStop keeps the account refresh from becoming
        // pending.
        launchedActivity = true
        refreshPending = false
    }

    fun confirmArrivalTapped(view: View) {
        confirmArrival()
    }

    /**
     * Packs the address with its position as the tag that manualAddressCallback later unpacks.
     */
    protected fun applyManualAddressLocation(address: String?, location: LatLng) {
        if (!isHandlerAlive()) return
        moveMapCamera(CameraUpdateFactory.newLatLngZoom(location, 13.0f))
        applySearchLocation(
            location, LocatorSource.MANUAL_ADDRESS, manualAddressCallback,
            Pair.create(
                address,
                location
            )
        )
    }

    /**
     * The search location and source are stored before the request, so both reflect this search
     * even if it fails.
     */
    private fun applySearchLocation(
        location: LatLng,
        source: LocatorSource,
        callback: ApiCallback,
        context: Any?,
    ) {
        if (!isHandlerAlive()) return
        nciApp().setSearchLocation(location)
        nciApp().setLocationSource(source)

        fetchNearbyStores(location, callback, context)
    }

    private fun fetchNearbyStores(
        location: LatLng?,
        callback: ApiCallback,
        context: Any?,
    ) {
        if (!isHandlerAlive()) return
        // The stored location can be null at startup, in which case no search is made.
        if (location == null) return
        // The search tag comes from the brand and the app's search key, and the radius from Utils.
        val searchTag = nciApp().getBrand(null).searchTag(nciApp().searchKey)
        service!!.findNearbyStores(
            location,
            Utils.searchRadius(),
            nciApp().profile.accountId(),
            searchTag,
            callback,
            context
        )
    }

    /**
     * Restores focusability that dismissSearchAndGetText removed, puts the cursor at the end of
     * the text and shows the keyboard.
     */
    private fun ICSEditText.requestSearchBarFocus() {
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
        setSelection(length())
        val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Always hides the keyboard, but returns the text only when the field had focus, otherwise "".
     * The field is also made unfocusable, so the next touch goes through onSearchFieldTouched.
     */
    private fun dismissSearchAndGetText(): String {
        val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchField?.windowToken, 0)
        searchField?.let {
            if (it.hasFocus()) {
                it.clearFocus()
                it.isFocusable = false
                it.isFocusableInTouchMode = false
                return it.text.toString()
            }
        }
        return ""
    }

    /**
     * The handler, service, mapFragment and searchField are all set up before
     * resolveStartLocation, which can use each of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler()
        service = nciApp().createStoreService()

        nciApp().setCurrentActivity(this)
        setContentView(R.layout.activity_locator)

        val brand = nciApp().getBrand(null)
        // When the brand has return apps, the back arrow is shown and the search pill is shifted
        // right by 35 dp; at a density of 3.0 that is 105 px.
        if (!brand.returnApps(null).isEmpty()) {
            val backArrowCanvas = findViewById<BackArrowCanvas?>(R.id.back_arrow_canvas)
            val searchPill = findViewById<View?>(R.id.search_bar_text)
            if (backArrowCanvas != null && searchPill != null) {
                val lp = searchPill.layoutParams
                if (lp is ViewGroup.MarginLayoutParams) {
                    backArrowCanvas.visibility = View.VISIBLE
                    backArrowCanvas.color = nciApp().getBrand(null).colors?.accentColor ?: Color.BLUE
                    lp.leftMargin = (35 * resources.displayMetrics.density).toInt()
                    searchPill.requestLayout()
                }
            }
        }

        NciFirebaseMessagingService.clearNotifications()

        mapFragment = supportFragmentManager.findFragmentById(R.id.map_fragment) as StoreMapFragment
        mapFragment.getMapAsync { googleMap -> initMap(googleMap) }

        searchField = findViewById(R.id.search_bar_text)
        searchField?.setOnTouchListener { _, _ -> onSearchFieldTouched() }
        searchField?.setOnEditorActionListener(editorActionListener)
        // Lets the back key close the keyboard before the keyboard itself handles it.
        searchField?.setKeyPreImeListener { keyCode, event ->
            hideKeyboardOnBack(
                keyCode,
                event
            )
        }

        resolveStartLocation()
    }

    /**
     * A touch on an unfocused field focuses it and is consumed; once the field has focus,
     * returning false leaves normal text editing to the field.
     */
    private fun onSearchFieldTouched(): Boolean {
        if (searchField?.hasFocus() == true) {
            return false
        } else {
            onSearchRequested()
            return true
        }
    }

    /**
     * Always returns true; focus is only requested when the field exists and does not have it yet.
     */
    override fun onSearchRequested(): Boolean {
        searchField?.let { field ->
            if (!field.hasFocus()) {
                field.requestSearchBarFocus()
            }
            return true
        }
        return true
    }

    override fun onPause() {
        // Removes pending refreshes and drops the handler, so every handler-gated call is a no-op
        // until onResume.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        nciApp().stopUpdates()
        dismissSearchAndGetText()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // No matter what, we need a message handler of some kind
        if (handler == null) { handler = Handler() }

        nciApp().attachService(service!!)
        mapFragment.getMapAsync { googleMap -> restoreLastStoreMarker(googleMap) }

        // Reset the selection state
        nciApp().setSelectedStore(null)
        nciApp().setSelectedService(null)
        nciApp().setSelectedOptions(HashSet())
        nciApp().setSelectedTime(null)

        awaitingMarkerResult = true
        // After the first load, a search runs at once on every resume instead of waiting for the
        // timer.
        if (!firstLoad) { refreshRunnable.run() }
    }

    /**
     * With a check-in, its status is fetched now, or retried after a second when the window is
     * inactive, and stores near the stored location are loaded. Otherwise a location source
     * requests the current location; an address source uses the last searched address, then the
     * home address, and falls back to the current location when both are empty.
     */
    private fun resolveStartLocation() {
        if (nciApp().guest.hasCheckIn()) {
            if (window.isActive) {
                fetchCheckInStatus()
            } else {
                scheduleAutoRefresh()
            }
            val storedLocation = nciApp().storedLocation
            fetchNearbyStores(
                storedLocation, locationCallback,
                Pair.create(LocatorSource.MANUAL_LOCATION, storedLocation)
            )
        } else {
            val lastSource = nciApp().locationSource.launchMode()
            nciApp().setLocationSource(lastSource)
            if (lastSource == LocatorSource.MANUAL_LOCATION || lastSource == LocatorSource.AUTO_LOCATION) {
                requestCurrentLocation()
            } else {
                var address = nciApp().lastSearchedAddress
                if (address.isNullOrEmpty()) {
                    address = nciApp().profile.homeAddress()
                    nciApp().setLastSearchedAddress(address)
                }
                if (!address.isNullOrEmpty()) {
                    searchField?.setText(address)
                    searchAddress(address)
                } else {
                    nciApp().setLocationSource(LocatorSource.MANUAL_LOCATION)
                    onCurrentLocationClick(null)
                }
            }
        }
    }

    protected fun isHandlerAlive(): Boolean = handler != null

    /**
     * Cancelling first keeps at most one refresh pending.
     */
    private fun scheduleRefresh() {
        if (isHandlerAlive()) {
            cancelRefreshTimer()
            handler?.postDelayed(refreshRunnable, refreshInterval)
        }
    }

    private val refreshRunnable =
        object : Runnable {
            override fun run() {
                searchAtCurrentLocation()
            }
        }

    private fun cancelRefreshTimer() {
        if (isHandlerAlive()) {
            handler?.removeCallbacks(refreshRunnable)
        }
    }

    private fun scheduleAutoRefresh() {
        // Uses a new Handler rather than the activity's own, so onPause does not remove this
        // single retry.
        Handler().postDelayed({ retryCheckInStatus() }, 1000)
    }

    private fun showMessage(message: CharSequence?) {
        // Messages are dropped while the activity is paused.
        if (!isHandlerAlive()) return
        runOnUiThread { showMessageOnUi(message) }
    }

    private fun showMessageOnUi(message: CharSequence?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Jumps the camera without animation once the map is ready, unlike animateMap below.
     */
    private fun moveMapCamera(cameraUpdate: CameraUpdate) {
        mapFragment.getMapAsync { googleMap -> applyCameraUpdate(cameraUpdate, googleMap) }
    }

    private fun applyCameraUpdate(cameraUpdate: CameraUpdate, googleMap: GoogleMap) {
        googleMap.moveCamera(cameraUpdate)
    }

    private fun animateMap(cameraUpdate: CameraUpdate) {
        mapFragment.getMapAsync { googleMap -> googleMap.animateCamera(cameraUpdate) }
    }

    companion object
}
