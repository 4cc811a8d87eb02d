/*
 * Drives LocatorActivity through Robolectric against the test ApiServer, which restarts for each
 * test and can be replaced with generated data through serve. Tests seed state by writing straight
 * into the "nci" preferences before launch, and read results from the map shadow, views, toasts
 * and the stored JSON. Two tools control timing: waitFor advances the main looper's clock to fire
 * scheduled work such as the 30 s poll, while Device.settle gives the service thread real time to
 * answer.
 */
package com.talratia.activities

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.talratia.Device
import com.talratia.R
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import search.LocatorSource
import search.LocatorSource.AUTO_LOCATION
import search.LocatorSource.MANUAL_ADDRESS
import search.LocatorSource.MANUAL_LOCATION
import server.ApiServer

@RunWith(RobolectricTestRunner::class)
class LocatorActivityTest {
    /**
     * serve replaces it, so stopServer stops whichever server is current.
     */
    private lateinit var server: ApiServer
    private val app get() = Device.app
    /**
     * Sorted, because Device.titles returns marker titles in sorted order.
     */
    private val nearUnionStation = listOf("Downtown", "Hawthorne", "Old Town", "Pearl District")

    @Before
    fun startServer() {
        server = Device.startServer()
    }

    @After
    fun stopServer() = server.stop()

    private fun preferences(vararg values: Pair<String, String>) =
        app.getSharedPreferences("nci", 0).edit().apply { values.forEach { putString(it.first, it.second) } }.commit()

    private fun <T : View> LocatorActivity.view(id: Int) = requireViewById<T>(id)

    private fun message(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())

    /**
     * Delayed posts run without any real waiting.
     */
    private fun waitFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Serves stores S0..S(n-1) at the given latitudes (longitude 10), and the places Alpha (10, 10) and Beta (12, 10). */
    private fun serve(stores: JSONArray) {
        // Stopping the current server first frees its port for the new one.
        server.stop()
        val places = JSONObject("""{"Alpha": {"latitude": 10, "longitude": 10}, "Beta": {"latitude": 12, "longitude": 10}}""")
        val data = JSONObject().put("stores", stores).put("places", places).put("checkins", JSONArray()).put("accounts", JSONArray())
        val file = File.createTempFile("stores", ".json")
        file.deleteOnExit()
        file.writeText(data.toString())
        server = Device.startServer(file)
    }

    private fun store(i: Int, latitude: Double, rank: Int) =
        JSONObject().put("id", i + 1).put("name", "S$i").put("address", "$i Road").put("latitude", latitude)
            .put("longitude", 10).put("tag", "talratia").put("rank", rank)

    @Test
    fun opensAtTheLastAddressElseTheHomeAddress() {
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // A notification that the launch is expected to clear.
        notifications.notify(1, Notification())
        // With no last searched address, the home address fills the search bar.
        preferences("profile" to """{"id": 1, "homeAddress": "Union Station"}""")
        val activity = Device.launch().get()
        assertEquals(0, notifications.activeNotifications.size)
        assertEquals("Union Station", activity.view<EditText>(R.id.search_bar_text).text.toString())
        assertEquals(nearUnionStation, Device.titles(activity))
        assertEquals(4, Device.map(activity).markers.size)
        // A stored last address takes precedence over the home address on the next launch.
        preferences("lastSearchedAddress" to "Salem Capitol")
        assertEquals(listOf("Salem"), Device.titles(Device.launch().get()))
    }

    @Test
    fun searchShowsTheStoresAroundTheAddressWithAPin() {
        val activity = Device.launch().get()
        val map = Device.map(activity)
        // An empty search draws no markers.
        Device.search(activity, "")
        assertTrue(map.markers.isEmpty())
        Device.search(activity, "nowhere")
        message(R.string.msg_cannot_find_address)
        Device.search(activity, "union station")
        assertEquals(nearUnionStation, Device.titles(activity))
        // The pin is the only untitled marker, placed at the geocoded position.
        assertTrue(map.markers.any { it.title == null && it.position == LatLng(45.529, -122.6768) })
        // The camera is expected at latitude 45.5245, not at the pin's 45.529.
        assertEquals(45.5245, map.camera.target.latitude, 1e-9)
        server.stop()
        // With the server stopped, the same search reports msg_no_results rather than
        // msg_cannot_find_address.
        Device.search(activity, "union station")
        message(R.string.msg_no_results)
    }

    @Test
    fun myLocationShowsTheStoresAroundTheFix() {
        // Granted before launch, so the first fix drives the search.
        Device.grantLocation()
        val activity = Device.launch().get()
        Device.fix(45.52, -122.68)
        Device.settle()
        assertEquals(nearUnionStation, Device.titles(activity))
        // Pressing the my-location button asks for a new fix, and the next fix moves the search.
        Device.map(activity).myLocationButtonListener!!.onMyLocationButtonClick()
        Device.fix(44.94, -123.03)
        Device.settle()
        assertTrue("Salem" in Device.titles(activity))
    }

    @Test
    fun withoutALocationProviderItSaysSoAndSearchesTheLastAddress() {
        Device.grantLocation()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // With GPS and network disabled, no provider is left, so msg_no_location is shown and the
        // stored address is searched instead.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        preferences("locationSource" to "MANUAL_LOCATION", "lastSearchedAddress" to "Union Station")
        val activity = Device.launch().get()
        message(R.string.msg_no_location)
        assertEquals(nearUnionStation, Device.titles(activity))
    }

    @Test
    fun drawsAtMost90StoresKeeps100AndRedrawsRankedOnesWhenTheCameraMoves() {
        // S0..S94 have rank 0 and sit just north of Alpha at latitude 10, while S95..S114 have
        // rank 1 and sit just north of Beta at 12; S3, for example, is at 10.0003 and S95 at
        // 12.0095.
        serve(JSONArray((0 until 115).map { if (it < 95) store(it, 10 + it * 1e-4, 0) else store(it, 12 + it * 1e-4, 1) }))
        val activity = Device.launch().get()
        val map = Device.map(activity)
        Device.search(activity, "Alpha")
        // Ninety-five stores are near Alpha, but only 90 are drawn.
        assertEquals(90, Device.titles(activity).size)
        Device.search(activity, "Beta")
        // After Beta's 20 stores are added, 100 titles are kept and all of S95..S114 are among
        // them.
        Device.search(activity, "Beta")
        val titles = Device.titles(activity)
        assertEquals(100, titles.size)
        assertTrue(titles.containsAll((95 until 115).map { "S$it" }))
        // A marker id that changes under the same title means the marker was redrawn.
        fun markerIds() = map.markers.associate { it.title to it.id }
        val ids = markerIds()
        // A move of 0.1 degree leaves every marker untouched.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(map.camera.target.latitude + 0.1, 10.0), 13f))
        assertEquals(ids, markerIds())
        // A further 0.2 degree move redraws exactly the rank-1 stores S95..S114.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(map.camera.target.latitude + 0.2, 10.0), 13f))
        val redrawn = markerIds().filter { ids[it.key] != it.value }.keys
        assertEquals((95 until 115).map { "S$it" }.toSet(), redrawn)
    }

    @Test
    fun aMarkerTapOpensTheScreenForItsStoreOnce() {
        preferences("lastSearchedAddress" to "Union Station")
        Device.grantLocation()
        val controller = Device.launch()
        val activity = controller.get()
        val map = Device.map(activity)
        // Returns the started screen's class name joined with its CancelMode flag, or null when
        // nothing started.
        fun tap(title: String): String? {
            map.markerClickListener!!.onMarkerClick(map.markers.first { it.title == title })
            val intent = shadowOf(activity).nextStartedActivity ?: return null
            assertEquals("Locator", intent.getStringExtra("BackButtonTextKey"))
            return intent.component!!.className + intent.getBooleanExtra("CancelMode", false)
        }
        assertEquals(CheckIn::class.java.name + false, tap("Downtown"))
        // A second tap before the screen comes back opens nothing.
        assertNull(tap("Downtown"))
        // Pausing and resuming allows the next tap to open a screen.
        controller.pause().resume()
        assertEquals(StoreInfo::class.java.name + false, tap("Old Town"))
        controller.pause().resume()
        // With a status-2 check-in at store 2, that store's marker opens the confirmation screen
        // in cancel mode.
        app.parseGuest(JSONObject("""{"id": 12, "key": "k12", "storeId": 2, "status": 2}"""))
        assertEquals(CheckInConfirmation::class.java.name + true, tap("Pearl District"))
        controller.pause().resume()
        // While a check-in is held at another store, Downtown opens StoreInfo instead of CheckIn.
        assertEquals(StoreInfo::class.java.name + false, tap("Downtown"))
    }

    @Test
    fun theCheckInPanelFollowsTheGuestAndItsStore() {
        preferences("lastSearchedAddress" to "Union Station")
        val activity = Device.launch().get()
        val button = activity.view<TextView>(R.id.check_in_button)
        val panel = activity.view<View>(R.id.return_to_init_call)
        fun show(storeId: Int, status: Int): String {
            // Check-in 11 at the given store and status, followed by a refresh of the activity.
            app.parseGuest(JSONObject("""{"id": 11, "key": "k11", "storeId": $storeId, "status": $status}"""))
            activity.updateCheckInState()
            return if (button.visibility == View.VISIBLE) "button ${button.text} ${button.isEnabled}"
            else if (panel.visibility == View.VISIBLE) "panel " + activity.view<TextView>(R.id.return_to_init_call_text).text
            else "hidden"
        }
        assertEquals("hidden", show(0, 0))
        // Status 1 at store 1 shows the enabled button; statuses 2 and 3 switch to the arrival
        // panel with their own texts.
        assertEquals("button Check in to Downtown true", show(1, 1))
        assertEquals("panel Your turn at Downtown is near.\nTap here when you have arrived.", show(1, 2))
        assertEquals("panel You are checked in. Return to the store when called.", show(1, 3))
        assertEquals("hidden", show(4, 1))
    }

    @Test
    fun confirmingArrivalStoresTheNewStatus() {
        // A status-2 guest at store 2 with a stored location, so the launch shows the arrival
        // panel.
        preferences("guest" to """{"id": 12, "key": "k12", "storeId": 2, "status": 2}""", "location" to "45.529,-122.6768")
        val activity = Device.launch().get()
        // One second of looper time and then settle lets the launch requests answer.
        waitFor(1)
        Device.settle()
        val panel = activity.view<View>(R.id.return_to_init_call)
        assertEquals(View.VISIBLE, panel.visibility)
        // The click shows a dialog that closes once the arrival answer arrives.
        panel.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        Device.settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The stored guest now has status 3, the CHECKED_IN ordinal.
        assertTrue(""""status":3""" in app.getSharedPreferences("nci", 0).getString("guest", "")!!)
        assertEquals("You are checked in. Return to the store when called.", activity.view<TextView>(R.id.return_to_init_call_text).text.toString())
        // The server rejects this key, and its message becomes the toast.
        app.parseGuest(JSONObject("""{"id": 12, "key": "wrong", "storeId": 2, "status": 2}"""))
        panel.performClick()
        Device.settle()
        assertEquals("Wrong key", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aWaitingCheckInIsFetchedAndWatchedUntilPaused() {
        // The launch fetch is expected to replace status 0 with the server's status 1 and save it.
        preferences("guest" to """{"id": 11, "key": "k11", "storeId": 1, "status": 0}""", "location" to "45.52,-122.68")
        val controller = Device.launch()
        waitFor(1)
        Device.settle()
        assertEquals(nearUnionStation, Device.titles(controller.get()))
        assertTrue(""""status":1""" in app.getSharedPreferences("nci", 0).getString("guest", "")!!)
        // The first poll fires after 30 s and stays in flight until settle, so isBusy is true and
        // the button is disabled meanwhile.
        waitFor(30)
        assertTrue(app.isBusy)
        controller.get().updateCheckInState()
        assertFalse(controller.get().view<View>(R.id.check_in_button).isEnabled)
        Device.settle()
        assertFalse(app.isBusy)
        // While paused, another 30 s starts no poll.
        controller.pause()
        waitFor(30)
        assertFalse(app.isBusy)
    }

    @Test
    fun aCheckInTheServerNoLongerHasIsCleared() {
        // The server has no check-in 13, so the launch is expected to clear it; account 1 also
        // supplies the home address.
        preferences("guest" to """{"id": 13, "key": "k13", "storeId": 1, "status": 1}""", "location" to "45.52,-122.68", "profile" to """{"id": 1}""")
        Device.launch()
        waitFor(1)
        Device.settle()
        assertFalse(app.guest.hasCheckIn())
        assertEquals("Union Station", app.profile.homeAddress())
        // The next launch clears the unknown id 99 in the same way.
        app.parseGuest(JSONObject("""{"id": 99, "key": "k", "storeId": 1, "status": 1}"""))
        Device.launch()
        waitFor(1)
        Device.settle()
        assertFalse(app.guest.hasCheckIn())
    }

    @Test
    fun storesAreRefreshedSilentlyEvery30SecondsAndOnResumeButNotWhilePaused() {
        Device.grantLocation()
        val controller = Device.launch()
        Device.fix(45.52, -122.68)
        Device.settle()
        // A fix received at launch counts as a location the user asked for.
        assertEquals(MANUAL_LOCATION, app.locationSource)
        waitFor(30)
        // The 30 s refresh turns MANUAL_LOCATION into AUTO_LOCATION through refreshMode.
        assertEquals(AUTO_LOCATION, app.locationSource)
        app.setLocationSource(MANUAL_LOCATION)
        // No refresh runs while paused, so the source set just before stays unchanged.
        controller.pause()
        waitFor(30)
        assertEquals(MANUAL_LOCATION, app.locationSource)
        // Resuming refreshes at once.
        controller.resume()
        assertEquals(AUTO_LOCATION, app.locationSource)
        Device.search(controller.get(), "Mount Hood")
        assertEquals("No stores found near search location", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // A periodic refresh after the search is expected to show no toast.
        waitFor(31)
        Device.settle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun poweredByOpensTheLicenses() {
        val activity = Device.launch().get()
        activity.view<View>(R.id.powered_by).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LicensePreview::class.java.name, intent.component!!.className)
        assertEquals("Locator", intent.getStringExtra("BackButtonTextKey"))
    }

    @Test
    fun theSearchBarFocusesClearsHidesTheKeyboardAndGoesBack() {
        // Installed before launch; with it present, the back arrow is expected to be visible.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.talratia.home" })
        val activity = Device.launch().get()
        val field = activity.view<EditText>(R.id.search_bar_text)
        val keyboard = shadowOf(app.getSystemService(InputMethodManager::class.java))
        // A touch focuses the field and shows the soft keyboard.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(field.hasFocus() && keyboard.isSoftInputVisible)
        field.setText("abc")
        activity.view<View>(R.id.clear_button).performClick()
        assertEquals("", field.text.toString())
        // Back while typing is consumed: it clears focus and hides the keyboard without leaving
        // the screen.
        assertTrue(field.onKeyPreIme(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(field.hasFocus() || keyboard.isSoftInputVisible)
        val backArrow = activity.view<View>(R.id.back_arrow_canvas)
        assertEquals(View.VISIBLE, backArrow.visibility)
        backArrow.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun locationPermissionIsAskedForThenTheMapShowsTheLocation() {
        val activity = Device.launch().get()
        // Launching without permission asks for it.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue("android.permission.ACCESS_FINE_LOCATION" in request.requestedPermissions)
        assertFalse(Device.map(activity).isMyLocationEnabled())
        Device.grantLocation()
        // Answers the activity's own request with both permissions granted; 0 is
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        assertTrue(Device.map(activity).isMyLocationEnabled())
    }

    @Test
    fun theHomeAddressComesFromTheAccount() {
        preferences("profile" to """{"id": 1}""", "lastSearchedAddress" to "Salem Capitol")
        // With account id 1 stored, pausing and resuming fetches the account and saves its home
        // address.
        Device.launch().pause().resume()
        Device.settle()
        assertEquals("Union Station", app.profile.homeAddress())
        assertTrue("Union Station" in app.getSharedPreferences("nci", 0).getString("profile", "")!!)
    }

    @Test
    fun aStoreListMissingANameGivesNoResults() {
        // One store without a name makes the whole list fail to parse, which is reported as no
        // results.
        serve(JSONArray().put(store(0, 10.0, 0).apply { remove("name") }))
        Device.search(Device.launch().get(), "Alpha")
        message(R.string.msg_no_results)
    }

    @Test
    fun locationSourcesRefreshAndRelaunchAsTheyShould() {
        val sources = LocatorSource.values().toList()
        assertEquals(listOf(MANUAL_ADDRESS, MANUAL_LOCATION, AUTO_LOCATION), sources)
        assertEquals(listOf(false, false, true), sources.map { it.isSilent() })
        assertEquals(listOf(MANUAL_ADDRESS, AUTO_LOCATION, AUTO_LOCATION), sources.map { it.refreshMode() })
        assertEquals(listOf(MANUAL_ADDRESS, MANUAL_LOCATION, MANUAL_LOCATION), sources.map { it.launchMode() })
    }
}
