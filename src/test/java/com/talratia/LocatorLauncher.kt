package com.talratia

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.talratia.activities.LocatorActivity
import com.talratia.activities.StoreMapFragment
import java.io.File
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.ApiServer

/**
 * Starts the app as a device would, and prints what the screen shows:
 * `mvn -q test -Dtest=LocatorLauncher -Dlocation=45.52,-122.68 [-Daddress=...] [-Ddata=file.json]`.
 * Not a test: surefire's default patterns leave it out.
 */
@RunWith(RobolectricTestRunner::class)
class LocatorLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val data = File(System.getProperty("data") ?: "stubs/server/sample.json")
        val server = ApiServer(data, URI(app.getString(R.string.api_url)).port)
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
        val fix = System.getProperty("location")?.split(",")?.let {
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = it[0].toDouble()
                longitude = it[1].toDouble()
                time = System.currentTimeMillis()
            }
        }
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        fix?.let { locationManager.simulateLocation(it) }
        val activity = Robolectric.buildActivity(LocatorActivity::class.java).setup().get()
        fix?.let { locationManager.simulateLocation(it) }
        settle()
        val search = activity.requireViewById<TextView>(R.id.search_bar_text)
        System.getProperty("address")?.let {
            search.performClick()
            activity.onSearchRequested()
            search.text = it
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            settle()
        }
        val map = (activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as StoreMapFragment).m()!!
        println("search: ${search.text}")
        map.markers.forEach { println("marker: ${it.title ?: "(search pin)"} at ${it.b().latitude},${it.b().longitude}") }
        val button = activity.requireViewById<TextView>(R.id.check_in_button)
        println("check-in button: ${if (button.visibility == View.VISIBLE) button.text else "hidden"}")
        val panel = activity.requireViewById<View>(R.id.return_to_init_call)
        val panelText = activity.requireViewById<TextView>(R.id.return_to_init_call_text).text
        println("arrival panel: ${if (panel.visibility == View.VISIBLE) panelText else "hidden"}")
        println("message: ${ShadowToast.getTextOfLatestToast()}")
        server.stop()
    }

    private fun settle() {
        repeat(25) {
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
