/*
 * Copies a search answer's data, error and error list, replaces its tag, and adds the search's
 * source and location.
 */
package model

import api.ApiResponse
import com.google.android.gms.maps.model.LatLng
import search.LocatorSource

/** A store search answer with what the search was for. */
class StoreSearchResult(
    response: ApiResponse,
    tag: Any?,
    val source: LocatorSource,
    val location: LatLng,
) : ApiResponse(response.data(), tag, response.error(), response.errors()) {
    companion object {
        fun from(response: ApiResponse, tag: Any?, source: LocatorSource, location: LatLng) =
            StoreSearchResult(response, tag, source, location)
    }
}
