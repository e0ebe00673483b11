/*
 * Each request is a POST of the JSON body to serverUrl plus path, run on a single daemon thread,
 * so requests run one after another in submission order. A non-200 status or any exception goes to
 * onError, which by default only logs. Otherwise the response body is parsed as JSON and passed to
 * onAnswer. Both callbacks run on the network thread.
 */
package com.eltenix.analytics.internal.backend

import com.eltenix.analytics.internal.logger.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Posts JSON to the server given at start, one request at a time on its own thread; answers and
 * failures are handed on from there.
 */
internal class Network(private val serverUrl: String) {
    /**
     * The daemon thread does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "eltenix-network").apply { isDaemon = true } }

    fun post(
        path: String,
        body: JSONObject,
        onError: (Exception) -> Unit = { Logger.error("The request to $path has failed", it) },
        onAnswer: (JSONObject) -> Unit = {},
    ) {
        executor.execute {
            val answer = try {
                val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    // A non-200 status is turned into an exception so that it reaches onError the
                    // same way a connection failure does.
                    throw IOException("The server answered ${connection.responseCode} to $path")
                }
                // A body that is not valid JSON throws here and also goes to onError.
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                onError(e)
                // The early return skips onAnswer, so a failed request gets only onError.
                return@execute
            }
            onAnswer(answer)
        }
    }
}
