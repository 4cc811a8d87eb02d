/*
 * Wraps the stored account JSON and takes its home address from the account endpoint.
 */
package model

import org.json.JSONObject

/** The guest's account, kept as the account JSON. */
class Profile(private val json: JSONObject) {
    fun accountId() = json.optLong("id")

    fun homeAddress(): String? = json.optString("homeAddress").ifEmpty { null }

    /** Takes the home address from the account endpoint's answer. */
    fun update(account: JSONObject) {
        // When the answer has no homeAddress, opt gives null and put removes the stored address.
        json.put("homeAddress", account.opt("homeAddress"))
    }

    override fun toString() = json.toString()
}
