/*
 * Drives the analytics module end to end through the public SDK and AnalyticsServerStub. Calls are
 * made, events are flushed by background or sendBufferedEvents, and the server's payloads are
 * checked by event code. Settings given to the stub become the config (excluded, eventsCount,
 * sendPeriod, alivePeriod, userLimit, historyVersion), so each test exercises one config rule.
 * answer turns a callback query into a return value.
 */
package com.eltenix.analytics

import android.content.Intent
import com.eltenix.analytics.external.analytics.*
import com.eltenix.analytics.external.analytics.DTDAnalytics as Sdk
import com.eltenix.analytics.internal.modues.analytics.AnalyticsFacade
import com.eltenix.analytics.internal.modues.analytics.GetCurrentLevelTask
import com.eltenix.analytics.internal.modues.analytics.TrackingAvailabilityQuery
import com.eltenix.analytics.internal.modues.analytics.UserIdQuery
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.stubs.AnalyticsServerStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

class AnalyticsModuleTest : SdkTestBase() {
    /**
     * Hands the settings to the stub so that the server's config carries them.
     */
    private fun startWith(settings: JSONObject) = start(AnalyticsServerStub(settings))

    @Test
    fun everyEventReachesTheServerAndBadInputSendsNothing() {
        start()
        Sdk.customEvent("open", DTDCustomEventParameters(mapOf("screen" to "menu")))
        // " " trims to empty and level 0 is out of range, so neither reaches the server, as the
        // "ce" and "lu" assertions show.
        Sdk.customEvent(" ")
        Sdk.levelUp(0)
        Sdk.levelUp(2, mapOf("gold" to 5L))
        Sdk.currencyAccrual("gold", 10, "quest", DTDAccrualType.Earned)
        // The two accruals of the same currency and source arrive as one "ca" event with amount
        // 15.
        Sdk.currencyAccrual("gold", 5, "quest", DTDAccrualType.Earned)
        // The lower-case "usd" reaches the server as "USD".
        Sdk.realCurrencyPayment("pack", 1.99, "usd")
        Sdk.subscriptionPayment("vip", 4.99, "EUR")
        Sdk.virtualCurrencyPayment("sword", "weapon", 50, mapOf("gold" to 50))
        Sdk.currentBalance(mapOf("gold" to 100L))
        Sdk.startProgressionEvent("dungeon", DTDStartProgressionEventParameters(difficulty = 2))
        Sdk.finishProgressionEvent("dungeon", DTDFinishProgressionEventParameters(true, 30))
        Sdk.tutorial(1)
        Sdk.referrer(mapOf(DTDReferralProperty.Source to "ads"))
        Sdk.socialNetworkConnect(DTDSocialNetwork("vk"))
        Sdk.socialNetworkPost(DTDSocialNetwork("vk"), "score")
        Sdk.subscriptionHistory(listOf("vip"))
        Sdk.adImpression("net", 0.02, "banner", "house")
        background()
        // Background flushes the buffer, and the test waits for "ca" before it reads the other
        // codes.
        await("the events") { server.received("ca").isNotEmpty() }
        assertEquals(listOf("open"), names("ce"))
        assertEquals("menu", server.received("ce")[0].getJSONObject("params").getString("screen"))
        assertEquals(listOf(2), server.received("lu").map { it.getInt("level") })
        assertEquals(15, server.received("ca")[0].getLong("amount"))
        assertEquals("USD", server.received("rp")[0].getString("currency"))
        assertEquals(50, server.received("vp")[0].getJSONObject("resources").getLong("gold"))
        assertEquals(listOf("start", "finish"), server.received("pe").map { it.getString("stage") })
        // Each of these codes must arrive exactly once, and the code is used as the assertion
        // message.
        for (code in listOf("sbs", "cb", "tr", "rf", "sc", "sp", "sbsr", "adrv")) {
            assertEquals(code, 1, server.received(code).size)
        }
    }

    @Test
    fun anExcludedEventCodeIsKeptBack() {
        // "ce" excludes only "secret", while "tr" with an empty list excludes every tutorial
        // event.
        startWith(JSONObject().put("excluded", JSONObject().put("ce", JSONArray().put("secret")).put("tr", JSONArray())))
        Sdk.customEvent("secret")
        Sdk.tutorial(1)
        Sdk.customEvent("open")
        Sdk.sendBufferedEvents()
        await("the events") { server.received("ce").isNotEmpty() }
        assertEquals(listOf("open"), names("ce"))
        assertTrue(server.received("tr").isEmpty())
    }

    @Test
    fun eventsAreSentWhenEnoughAreBuffered() {
        // With eventsCount 2 the second event triggers the send, with no explicit flush.
        startWith(JSONObject().put("eventsCount", 2))
        Sdk.customEvent("a")
        Sdk.customEvent("b")
        await("two events") { names("ce") == listOf("a", "b") }
    }

    @Test
    fun bufferedEventsAreSentOnTheTimer() {
        // With sendPeriod 100 the timer sends the event without any flush call.
        startWith(JSONObject().put("sendPeriod", 100))
        Sdk.customEvent("a")
        await("the event") { names("ce") == listOf("a") }
    }

    @Test
    fun trackingOffSendsNothingMoreUntilItIsOnAgain() {
        start()
        Sdk.customEvent("before")
        // "before" was buffered while tracking was on and still reaches the server. "while off"
        // never does.
        Sdk.setTrackingAvailability(false)
        Sdk.customEvent("while off")
        Sdk.sendBufferedEvents()
        assertEquals(false, answer(Sdk::getTrackingAvailability))
        Sdk.setTrackingAvailability(true)
        Sdk.customEvent("after")
        Sdk.sendBufferedEvents()
        await("the last event") { "after" in names("ce") }
        assertEquals(listOf("before", "after"), names("ce"))
    }

    @Test
    fun aSessionStartsOnForegroundAndTheAliveEventCarriesItsId() {
        // initialize without open leaves no session, so "early" waits in pending until open starts
        // one. It then carries the same session id as the alive event.
        initialize(AnalyticsServerStub(JSONObject().put("alivePeriod", 100)))
        Sdk.customEvent("early")
        open()
        Sdk.sendBufferedEvents()
        val alive = await("the alive event") { server.received("al").firstOrNull() }
        assertEquals(module.sessionInfo.sessionId, alive.getLong("session"))
        assertEquals(module.sessionInfo.sessionId, server.received("ce").single().getLong("sessionId"))
    }

    @Test
    fun theServersConfigRemovesInactiveUsersAndResetsTheHistoryMark() {
        // historyVersion 1 differs from the initial 0, so the mark is set at start. The assertions
        // show that subscriptionHistory clears it.
        startWith(JSONObject().put("userLimit", 2).put("historyVersion", 1))
        assertEquals(true, answer(Sdk::isRestoreTransactionHistoryRequired))
        Sdk.subscriptionHistory(listOf("vip"))
        assertEquals(false, answer(Sdk::isRestoreTransactionHistoryRequired))
        // Three switches go past the limit of 2, so the older inactive users are removed and only
        // "b" and "c" remain. The list is read on the incoming queue, after the queued work.
        for (user in listOf("a", "b", "c")) Sdk.setUserId(user)
        await("the removal") {
            answer<List<String?>> { result -> QueueManager.runIncoming { result(module.users.all.map { it.userId }) } } == listOf("b", "c")
        }
    }

    @Test
    fun queriesAnswerThroughTheirCallbacks() {
        start()
        Sdk.setUserId("bob")
        Sdk.setCurrentLevel(5)
        // Level 0 is refused, so the current level stays 5.
        Sdk.setCurrentLevel(0)
        // Renames the current user "bob" to "rob".
        Sdk.replaceUserId("bob", "rob")
        assertEquals(5, answer(Sdk::getCurrentLevel))
        assertEquals("rob", answer(Sdk::getUserId))
        assertEquals(module.storage.deviceId, answer(Sdk::getDeviceId))
        assertEquals(answer(Sdk::getObfuscatedAccountId), answer(Sdk::getObfuscatedAccountId))
        assertEquals("1.0.0", answer(Sdk::getSdkVersion))
    }

    @Test
    fun theInstallReferrerIsSentOnce() {
        start()
        repeat(2) {
            // The broadcast is sent twice, but only one "rf" event reaches the server and the
            // stored flag is set.
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"))
            // Runs the main looper so the receiver handles each broadcast.
            ShadowLooper.idleMainLooper()
        }
        val referrer = await("the referrer") { server.received("rf").firstOrNull() }
        assertEquals("utm_source=ads", referrer.getString("referrer"))
        assertTrue(module.storage.isRefererSent())
        drain()
        assertEquals(1, server.received("rf").size)
    }

    @Test
    fun callsBeforeInitializeAnswerAsTheTasksDo() {
        // A facade that was never initialized gives defaults: level 0, user id "" and tracking on.
        val facade = AnalyticsFacade()
        val answers = mutableListOf<Any?>()
        GetCurrentLevelTask(facade) { answers += it }()
        UserIdQuery(facade) { answers += it }()
        TrackingAvailabilityQuery(facade) { answers += it }()
        assertEquals(listOf(0, "", true), answers)
    }
}
