/*
 * Turns a store array into Store objects; a single malformed entry makes the whole call throw.
 */
package model

import org.json.JSONArray

class StoreParser {
    fun parseStores(stores: JSONArray) = (0 until stores.length()).map { Store(stores.getJSONObject(it)) }
}
