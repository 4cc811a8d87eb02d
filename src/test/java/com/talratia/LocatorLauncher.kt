/*
 * Drives one launch from system properties: a data file for the server, an optional fix and an
 * optional address search. It reads the results from the map shadow, views and toasts, then stops
 * the server.
 */
package com.talratia

import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as a device would, and prints what the screen shows:
 * `mvn -q test -Dtest=LocatorLauncher -Dlocation=45.52,-122.68 [-Daddress=...] [-Ddata=file.json]`.
 * Not a test: surefire's default patterns leave it out.
 */
@RunWith(RobolectricTestRunner::class)
class LocatorLauncher {
    @Test
    fun launch() {
        val server = Device.startServer(File(System.getProperty("data") ?: "stubs/server/sample.json"))
        Device.grantLocation()
        val fix = System.getProperty("location")?.split(",")?.map { it.toDouble() }
        // Reported before launch so that a fix already exists when the activity starts.
        fix?.let { Device.fix(it[0], it[1]) }
        val activity = Device.launch().get()
        // Reported again after launch so the running activity receives it.
        fix?.let { Device.fix(it[0], it[1]) }
        Device.settle()
        System.getProperty("address")?.let { Device.search(activity, it) }
        println("search: ${activity.requireViewById<TextView>(R.id.search_bar_text).text}")
        Device.map(activity).markers.forEach {
            // A marker without a title is the search pin.
            println("marker: ${it.title ?: "(search pin)"} at ${it.position.latitude},${it.position.longitude}")
        }
        val button = activity.requireViewById<TextView>(R.id.check_in_button)
        println("check-in button: ${if (button.visibility == View.VISIBLE) button.text else "hidden"}")
        val panel = activity.requireViewById<View>(R.id.return_to_init_call)
        val panelText = activity.requireViewById<TextView>(R.id.return_to_init_call_text).text
        println("arrival panel: ${if (panel.visibility == View.VISIBLE) panelText else "hidden"}")
        println("message: ${ShadowToast.getTextOfLatestToast()}")
        server.stop()
    }
}
