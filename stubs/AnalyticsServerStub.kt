// A stand-in for the ElteNix analytics server, which cannot be had here: a small HTTP server on
// loopback that answers the SDK's four requests. It keeps the events it is sent per device and
// user, gives each device one ElteNix ID, serves the A/B remote config of a data file and assigns
// each device a fixed group of an experiment it runs.
package com.eltenix.analytics.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * settings are the SDK settings the config answer carries (sendPeriod, eventsCount, excluded,
 * userLimit, historyVersion ...); without assignIds the config carries no ElteNix ID (0).
 */
class AnalyticsServerStub(
    val settings: JSONObject = JSONObject(),
    private val assignIds: Boolean = true,
    remoteConfigFile: File = File("stubs/remote-config.json"),
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val ids = ConcurrentHashMap<String, Long>()
    private val remoteConfig = JSONObject(remoteConfigFile.readText())

    /** The events received, by "deviceId/userId". */
    val events = ConcurrentHashMap<String, MutableList<JSONObject>>()

    /** Experiments the server no longer runs: offers for them are declined. */
    val stopped: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        handle("/config") { body ->
            val id = if (assignIds) ids.getOrPut(body.getString("deviceId")) { 1000L + ids.size } else 0L
            JSONObject(settings.toString()).put("eltenixId", id)
        }
        handle("/events") { body ->
            val batch = body.getJSONArray("events")
            for (i in 0 until batch.length()) {
                val event = batch.getJSONObject(i)
                events.computeIfAbsent("${body.getString("deviceId")}/${event.optString("userId")}") {
                    java.util.Collections.synchronizedList(mutableListOf())
                }.add(event)
            }
            JSONObject()
        }
        handle("/remote-config") { remoteConfig }
        handle("/offers") { body -> JSONObject().put("offers", offers(body.getString("deviceId"), body.getLong("experimentId"))) }
        server.start()
    }

    /** Every event received with the given code. */
    fun received(code: String) = events.values.flatMap { it.toList() }.filter { it.getString("code") == code }

    fun stop() = server.stop(0)

    private fun offers(deviceId: String, experimentId: Long): JSONArray {
        val list = remoteConfig.getJSONArray("experiments")
        val experiment = (0 until list.length()).map { list.getJSONObject(it) }
            .firstOrNull { it.getLong("id") == experimentId && it.getBoolean("active") && experimentId !in stopped }
            ?: return JSONArray()
        val groups = experiment.getJSONObject("groups").keys().asSequence().sorted().toList()
        val group = groups[Math.floorMod((deviceId + experimentId).hashCode(), groups.size)]
        return JSONArray().put(JSONObject().put("experimentId", experimentId).put("group", group))
    }

    private fun handle(path: String, answer: (JSONObject) -> JSONObject) {
        server.createContext(path) { exchange ->
            val body = JSONObject(exchange.requestBody.bufferedReader().readText())
            val bytes = answer(body).toString().toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
