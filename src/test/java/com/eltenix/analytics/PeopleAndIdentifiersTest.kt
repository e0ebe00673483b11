/*
 * Drives per-user people values and the identifiers listener through the public API against an
 * AnalyticsServerStub; values are read back with value, and sent changes are checked on the server
 * as events with code "pl".
 */
package com.eltenix.analytics

import com.eltenix.analytics.external.analytics.DTDAnalytics as Sdk
import com.eltenix.analytics.stubs.AnalyticsServerStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class PeopleAndIdentifiersTest : SdkTestBase() {
    /**
     * Returns what the getPeopleValue callback delivered by the end of drain, or null if it had
     * not run by then.
     */
    private fun value(key: String) = answer<Any?> { Sdk.getPeopleValue(key, it) }

    @Test
    fun aUsersValuesAreSetIncrementedReadUnsetAndCleared() {
        start()
        Sdk.setUserId("ann")
        Sdk.setPeopleValue("NAME", "Ann")
        Sdk.setPeopleValue("score", 5)
        Sdk.incrementPeopleValue("score", 3)
        // Written as NAME, read as Name and sent as name, so the test expects keys to match
        // regardless of case.
        assertEquals("Ann", value("Name"))
        assertEquals(8L, value("score"))
        Sdk.setUserId("bob")
        // Values belong to a user: bob sees none of ann's.
        assertNull(value("name"))
        Sdk.setUserId("ann")
        Sdk.unsetPeopleValues(listOf("score"))
        assertNull(value("score"))
        Sdk.clearUser()
        assertNull(value("name"))
        Sdk.sendBufferedEvents()
        await("the changes") { server.received("pl").size == 5 }
        assertEquals(listOf("set", "set", "increment", "unset", "clear"), server.received("pl").map { it.getString("action") })
        assertEquals("Ann", server.received("pl")[0].getJSONObject("values").getString("name"))
    }

    @Test
    fun aReservedKeyWithTheWrongTypeAndAnEmptyKeyAreRejected() {
        start()
        Sdk.setPeopleValue("age", "old")
        Sdk.setPeopleValue(" ", 1)
        Sdk.setName("Ann")
        assertNull(value("age"))
        assertEquals("Ann", value("name"))
    }

    @Test
    fun theIdentifiersListenerHearsTheAssignedEltenixId() {
        val heard = mutableListOf<Long>()
        start()
        ShadowLooper.idleMainLooper()
        Sdk.setIdentifiersListener { heard += it }
        drain()
        ShadowLooper.idleMainLooper()
        // 1000 is the first ID AnalyticsServerStub assigns; a listener set only after start still
        // hears it exactly once.
        assertEquals(listOf(1000L), heard)
    }

    @Test
    fun aZeroEltenixIdIsNotHeard() {
        val heard = mutableListOf<Long>()
        Sdk.setIdentifiersListener { heard += it }
        // With assignIds false the config carries an ID of 0, which the test expects never to
        // reach the listener.
        start(AnalyticsServerStub(assignIds = false))
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Long>(), heard)
    }
}
