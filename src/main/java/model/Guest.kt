/*
 * Wraps the check-in JSON and reads it with opt getters, so missing fields read as 0, "" or false
 * instead of throwing. Status values are compared with the enum's ordinals, so WAITING is 1 and
 * CHECKED_IN is 3.
 */
package model

import org.json.JSONException
import org.json.JSONObject

/** The guest's check-in, kept as the service's check-in JSON; an id of 0 means none. */
class Guest(private var json: JSONObject) {
    enum class Status { NONE, WAITING, CONFIRMED, CHECKED_IN }

    /** Takes over a check-in; a missing id, key, storeId or status throws JSONException. */
    @Throws(JSONException::class)
    fun fill(checkIn: JSONObject) {
        // The values are only checked; because the check comes before json is replaced, a rejected
        // check-in keeps the old one.
        for (field in arrayOf("id", "key", "storeId", "status")) checkIn.get(field)
        json = checkIn
    }

    fun checkInId() = json.optLong("id")

    fun checkInKey(): String = json.optString("key")

    fun storeId() = json.optLong("storeId")

    fun status() = json.optInt("status")

    fun setStatus(status: Int) {
        json.put("status", status)
    }

    fun resultCode() = json.optInt("resultCode")

    fun hasArrived() = json.optBoolean("arrived")

    fun isNotified() = json.optBoolean("notified")

    fun hasCheckIn() = checkInId() != 0L

    fun isCheckedIn() = status() == Status.CHECKED_IN.ordinal

    /**
     * For id 11 at storeId 1, this gives true for 1 and false for 4; with id 0 it is false for
     * every store.
     */
    fun isCheckedInAt(storeId: Long) = hasCheckIn() && storeId() == storeId

    fun clearCheckIn() {
        json = JSONObject()
    }

    override fun toString() = json.toString()
}
