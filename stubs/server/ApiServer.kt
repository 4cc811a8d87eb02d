// Stand-in for the check-in API server (not to be had here): a JDK HttpServer on this machine that
// answers from a JSON data file (stores, places, checkins, accounts), its state kept in memory.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(dataFile: File, port: Int) {
    private class Failure(val status: Int, message: String) : Exception(message)

    private val data = JSONObject(dataFile.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split("/")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val (status, body) =
            try {
                synchronized(this) { 200 to route(exchange.requestMethod, path, query) }
            } catch (e: Failure) {
                e.status to JSONObject().put("message", e.message).put("errors", JSONArray().put(e.message))
            }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>): Any =
        when {
            path == listOf("stores") -> stores(query)
            path == listOf("geocode") -> geocode(query.getValue("address"))
            path.size == 2 && path[0] == "checkins" -> checkIn(path[1], query["key"])
            path.size == 3 && path[2] == "arrival" && method == "POST" ->
                checkIn(path[1], query["key"]).put("arrived", true).put("status", 3).let {
                    JSONObject().put("status", it.getInt("status"))
                }
            path.size == 2 && path[0] == "accounts" -> find("accounts", path[1])
            else -> throw Failure(404, "Not found")
        }

    private fun objects(name: String) = data.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun find(name: String, id: String) =
        objects(name).firstOrNull { it.getLong("id").toString() == id } ?: throw Failure(404, "Unknown $id")

    private fun checkIn(id: String, key: String?) =
        find("checkins", id).also { if (it.getString("key") != key) throw Failure(403, "Wrong key") }

    /** The stores within the radius (km), of the tag when given, nearest first. */
    private fun stores(query: Map<String, String>): JSONArray {
        val latitude = query.getValue("latitude").toDouble()
        val longitude = query.getValue("longitude").toDouble()
        val tag = query["tag"]
        val near = objects("stores")
            .map { it to km(latitude, longitude, it.getDouble("latitude"), it.getDouble("longitude")) }
            .filter { (store, distance) -> distance <= query.getValue("radius").toDouble() && (tag == null || store.optString("tag") == tag) }
            .sortedBy { it.second }
        return JSONArray(near.map { it.first })
    }

    /** The places and store addresses whose name holds the address, case-insensitively. */
    private fun geocode(address: String): JSONArray {
        val places = data.getJSONObject("places")
        val named = places.keys().asSequence().map { places.getJSONObject(it).put("name", it) } +
            objects("stores").map { JSONObject(it, arrayOf("latitude", "longitude")).put("name", it.getString("address")) }
        return JSONArray(named.filter { it.getString("name").contains(address, ignoreCase = true) }.toList())
    }

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val h = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lng2 - lng1) / 2).pow(2)
        return 2 * 6371 * asin(sqrt(h))
    }
}
