/*
 * Test helpers for Robolectric runs. They start the test ApiServer on the api_url port, grant
 * location, simulate GPS fixes, launch LocatorActivity and read its map through shadows. settle
 * must follow any step that sends requests, or the answers will not have arrived.
 */
package com.talratia

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.talratia.activities.LocatorActivity
import java.io.File
import java.net.URI
import maps.ShadowGoogleMap
import maps.ShadowSupportMapFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import server.ApiServer

/** The device's and the user's part around the app in a Robolectric run. */
object Device {
    val app get() = RuntimeEnvironment.getApplication() as NciApp

    /**
     * The port is taken from the api_url resource, so the app's requests reach this server.
     */
    fun startServer(data: File = File("stubs/server/sample.json")) = ApiServer(data, URI(app.getString(R.string.api_url)).port)

    fun grantLocation() =
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")

    /** Reports a fix from the GPS. */
    fun fix(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * setup runs the activity through resume, and settle then lets the first requests finish.
     */
    fun launch() = Robolectric.buildActivity(LocatorActivity::class.java).setup().also { settle() }

    /** Lets the service's answers arrive and the main thread run them. */
    fun settle() =
        repeat(20) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idle()
        }

    fun map(activity: LocatorActivity): ShadowGoogleMap =
        Shadow.extract(Shadow.extract<ShadowSupportMapFragment>(activity.supportFragmentManager.findFragmentById(R.id.map_fragment)).map)

    /** The store markers' titles, sorted. */
    fun titles(activity: LocatorActivity) = map(activity).markers.mapNotNull { it.title }.sorted()

    /** Types the text into the search bar and presses search. */
    fun search(activity: LocatorActivity, text: String) {
        val field = activity.requireViewById<EditText>(R.id.search_bar_text)
        // Opens the search bar before the text is typed.
        activity.onSearchRequested()
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle()
    }
}
