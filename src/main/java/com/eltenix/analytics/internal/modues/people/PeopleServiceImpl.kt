/*
 * Stores people properties per User in memory, under whichever user is current at each call. Every
 * change becomes a "pl" event through the module's EventBuffer, so tracking and session rules
 * apply to it. getValue answers from memory without any server call.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.analytics.AnalyticsModule

/**
 * Keeps the values of each user and sends every change to the server as a "pl" event.
 */
internal class PeopleServiceImpl(private val module: AnalyticsModule) : PeopleService {
    private val values = mutableMapOf<User, MutableMap<String, PeopleParameter>>()
    /**
     * The map is created on first access for the current user, so a user switch starts with an
     * empty map.
     */
    private val current get() = values.getOrPut(module.users.current) { mutableMapOf() }

    private fun send(action: String, changed: Any?) =
        module.events.addEvent(EventObject("pl", mapOf("action" to action, "values" to changed)))

    override fun setValue(key: String, value: PeopleParameter) {
        current[key] = value
        send("set", mapOf(key to value.value))
    }

    override fun getValue(key: String, completionHandler: (PeopleParameter?) -> Unit) = completionHandler(current[key])

    override fun increment(key: String, value: PeopleParameter) {
        val by = value.value as? Number
        // A missing key counts as 0. E.g. old 2 and by 1.5 stores 3.5 as a Double, while old 2 and
        // by 3 stores 5 as a Long.
        val old = (current[key]?.value ?: 0) as? Number
        if (by == null || old == null) {
            Logger.error("In the increment method: '$key' and its increment must both be numbers")
            return
        }
        val fractional = listOf(old, by).any { it is Double || it is Float }
        current[key] = PeopleParameter(if (fractional) old.toDouble() + by.toDouble() else old.toLong() + by.toLong())
        // Only the increment is sent, not the new total.
        send("increment", mapOf(key to by))
    }

    override fun unset(keys: List<String>) {
        keys.forEach { current.remove(it) }
        // The whole list is sent, including keys that held no value.
        send("unset", keys)
    }

    override fun clearUser() {
        current.clear()
        // Sends null as the values.
        send("clear", null)
    }
}
