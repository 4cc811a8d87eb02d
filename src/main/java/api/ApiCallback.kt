/*
 * Single-method callback through which StoreService hands back each answer.
 */
package api

/** Receives a service answer, on the service's background thread. */
fun interface ApiCallback {
    fun onResponse(response: ApiResponse?)
}
