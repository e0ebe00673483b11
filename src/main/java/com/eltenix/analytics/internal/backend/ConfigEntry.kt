/*
 * Parses the server's config answer into settings, using a default for each field missing from the
 * JSON; the no-argument constructor gives an entry with every default.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

/**
 * The SDK settings the server sends; periods are in milliseconds. An empty list of excluded
 * values excludes the whole event code.
 */
internal class ConfigEntry(json: JSONObject = JSONObject()) {
    /**
     * optLong yields 0 when the answer has no ID, and AnalyticsModule still passes that 0 to
     * onEltenixId.
     */
    val eltenixId = json.optLong("eltenixId")
    val eventsCount = json.optInt("eventsCount", 20)
    val sendPeriod = json.optLong("sendPeriod", 60_000)
    val alivePeriod = json.optLong("alivePeriod", 300_000)
    val accrualPeriod = json.optLong("accrualPeriod", 60_000)
    val sessionTimeout = json.optLong("sessionTimeout", 600_000)
    val userLimit = json.optInt("userLimit", 10)
    val historyVersion = json.optLong("historyVersion")
    /**
     * Each code maps to its list of values; for example, {"ce":["a"]} gives "ce" to [a].
     * getJSONArray throws if a code's value is not an array, and that aborts the whole
     * constructor.
     */
    val excluded: Map<String, List<String>> = json.optJSONObject("excluded")?.let { codes ->
        codes.keys().asSequence().associateWith { code ->
            codes.getJSONArray(code).let { values -> List(values.length()) { values.getString(it) } }
        }
    } ?: emptyMap()
}
