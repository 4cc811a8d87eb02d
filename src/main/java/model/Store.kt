/*
 * Wraps one store's JSON. The init block reads id, name and position, so a store missing any of
 * them fails at construction instead of later. Other fields use opt getters, which default to 0 or
 * false.
 */
package model

import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject

/** A store from the service's store JSON. A missing id, name or position throws JSONException. */
class Store(private var json: JSONObject) {
    init {
        id()
        name()
        position()
    }

    fun id() = json.getLong("id")

    fun name(): String = json.getString("name")

    fun position() = LatLng(json.getDouble("latitude"), json.getDouble("longitude"))

    fun isCheckInEnabled() = json.optBoolean("checkInEnabled")

    fun requiresArrival() = json.optBoolean("requiresArrival")

    fun isWalkInOnly() = json.optBoolean("walkInOnly")

    fun waitTime() = json.optInt("waitTime")

    fun statusCode() = json.optInt("statusCode")

    fun isClosed() = json.optBoolean("closed")

    fun rank() = json.optInt("rank")

    fun updateFrom(other: Store) {
        // Takes the other store's JSON object itself, not a copy.
        json = other.json
    }
}
