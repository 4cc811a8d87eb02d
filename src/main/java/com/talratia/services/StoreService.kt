/*
 * Builds GET and POST requests by appending paths to baseUrl, so baseUrl must end with a slash.
 * send queues each request on a single-thread executor, and requests complete in the order they
 * were sent. Every answer becomes an ApiResponse with the caller's tag: parsed data for statuses
 * below 400, otherwise a ServiceException and the server's error list. Each request passes its own
 * parser, so a malformed body becomes an error answer rather than an exception. Callbacks run on
 * the executor thread, so UI callers must post back themselves, as NciApp.watchQueue does.
 */
package com.talratia.services

import api.ApiCallback
import api.ApiResponse
import com.google.android.gms.maps.model.LatLng
import com.talratia.NciApp
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * The check-in service's client. Requests run one at a time on a background thread, and each
 * answer is handed to its callback there; an aborted request answers nothing.
 */
class StoreService(private val baseUrl: String, private val app: NciApp) {
    /**
     * Shared by all requests but used only from the executor thread.
     */
    private val client = DefaultHttpClient()
    private val executor = Executors.newSingleThreadExecutor()

    fun findNearbyStores(
        latLng: LatLng,
        radius: Double,
        accountId: Long,
        searchTag: String?,
        callback: ApiCallback,
        tag: Any?,
    ) {
        // For example, (10.0, 10.0), radius 25.0, account 1 and tag "talratia" give
        // "latitude=10.0&longitude=10.0&radius=25.0&account=1&tag=talratia"; a null tag leaves out
        // the parameter.
        val query = "latitude=${latLng.latitude}&longitude=${latLng.longitude}&radius=$radius" +
            "&account=$accountId" + (searchTag?.let { "&tag=" + encode(it) } ?: "")
        send(HttpGet("${baseUrl}stores?$query"), callback, tag) { JSONArray(it) }
    }

    fun fetchCheckIn(id: Long, key: String?, callback: ApiCallback) {
        // The check-in id doubles as the tag; a null key is sent as an empty key parameter.
        send(HttpGet("${baseUrl}checkins/$id?key=${encode(key)}"), callback, id) { JSONObject(it) }
    }

    fun confirmArrival(id: Long, key: String?, callback: ApiCallback): HttpPost {
        val request = HttpPost("${baseUrl}checkins/$id/arrival?key=${encode(key)}")
        send(request, callback, id) { JSONObject(it) }
        // Returned so the caller can abort it.
        return request
    }

    /** Brings the account's home address into the app's profile. */
    fun refreshAccount(accountId: Long) {
        // Runs on the service thread; failed answers have null data and leave the profile
        // untouched.
        val callback = ApiCallback { response ->
            (response?.data() as JSONObject?)?.let {
                app.profile.update(it)
                app.saveProfile()
            }
        }
        send(HttpGet("${baseUrl}accounts/$accountId"), callback, accountId) { JSONObject(it) }
    }

    /** Answers the address's position, or null when nothing matches; the tag is the address. */
    fun geocode(address: String, callback: ApiCallback) {
        // Only the first match is used; an empty array gives null data, not an error.
        send(HttpGet("${baseUrl}geocode?address=${encode(address)}"), callback, address) { body ->
            JSONArray(body).optJSONObject(0)?.let { LatLng(it.getDouble("latitude"), it.getDouble("longitude")) }
        }
    }

    /**
     * encode(null) gives "", and "union station" becomes "union+station".
     */
    private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")

    private fun send(request: HttpRequestBase, callback: ApiCallback, tag: Any?, parse: (String) -> Any?) {
        executor.execute {
            val response =
                try {
                    // Blocks the executor thread, so later requests wait until this one finishes.
                    val answer = client.execute(request)
                    val body = EntityUtils.toString(answer.entity)
                    val status = answer.statusLine.statusCode
                    if (status >= 400) {
                        // Error bodies must be JSON; a 4xx or 5xx body that is not JSON throws
                        // here and becomes a plain error answer without a status.
                        val json = JSONObject(body)
                        val errors = json.optJSONArray("errors") ?: JSONArray()
                        // A body of {"message":"Wrong key"} becomes ServiceException(status,
                        // "Wrong key"); when message is absent, optString gives "".
                        ApiResponse(
                            null, tag, ServiceException(status, json.optString("message")),
                            (0 until errors.length()).map { errors.getString(it) }
                        )
                    } else {
                        // If the parser throws, the catch below turns it into an error answer.
                        ApiResponse(parse(body), tag)
                    }
                } catch (e: Exception) {
                    // An aborted request ends here and its callback is never called.
                    if (request.isAborted) return@execute
                    ApiResponse(null, tag, e)
                }
            callback.onResponse(response)
        }
    }
}
