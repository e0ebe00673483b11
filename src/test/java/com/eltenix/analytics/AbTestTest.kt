/*
 * Tests the A/B flow through the public SDK against AnalyticsServerStub by checking the ordered
 * calls list: "received" results of the remote config, then "prepare" and "changed" results of an
 * offer. A custom "purchase" event after start leads to the offer. Tests wait with await, and
 * fixed sleeps appear only where a test proves that nothing more arrives.
 */
package com.eltenix.analytics

import com.eltenix.analytics.external.analytics.DTDAnalytics as Sdk
import com.eltenix.analytics.stubs.AnalyticsServerStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AbTestTest : SdkTestBase() {
    /**
     * Waits until the call has appeared count times, so a repeated result such as a second
     * "received Success" can be awaited.
     */
    private fun awaitCall(call: String, count: Int = 1) = await(call) { calls.count { it == call } >= count }

    /** Starts, becomes suitable for experiment 7 and waits for its offer. */
    private fun joinGroup() {
        start()
        awaitCall("received Success")
        Sdk.customEvent("purchase")
        awaitCall("changed Success")
    }

    @Test
    fun theRemoteConfigIsReceived() {
        start()
        awaitCall("received Success")
    }

    @Test
    fun anEmptyRemoteConfigIsReceivedAsEmpty() {
        val file = File.createTempFile("remote-config", ".json").apply { writeText("""{"version": 1, "experiments": []}""") }
        start(AnalyticsServerStub(remoteConfigFile = file))
        awaitCall("received Empty")
    }

    @Test
    fun aSuitableUserGetsTheGroupsValues() {
        joinGroup()
        // The config stays empty until applyConfig and is emptied again by resetConfig. drain runs
        // before each read.
        assertEquals(listOf("received Success", "prepare", "changed Success"), calls)
        assertTrue(Sdk.getConfig().isEmpty())
        Sdk.applyConfig()
        drain()
        assertTrue(Sdk.getConfig()["button_color"] in setOf("red", "green"))
        Sdk.resetConfig()
        drain()
        assertTrue(Sdk.getConfig().isEmpty())
    }

    @Test
    fun theServerDecliningRefusesTheExperiment() {
        start()
        // The refusal is set after start but before the purchase event.
        server.stopped += 7L
        awaitCall("received Success")
        Sdk.customEvent("purchase")
        awaitCall("changed Failure")
        Sdk.customEvent("purchase")
        // The sleep and drain give a second offer time to appear, and the exact list shows that
        // none did.
        Thread.sleep(300)
        drain()
        assertEquals(listOf("received Success", "changed Failure"), calls)
    }

    @Test
    fun anOfferAfterTheActivationWaitFailsWithHoldOffers() {
        // With a zero activation wait and holdOffers the offer fails, and no "prepare" call is
        // made.
        start(activationHoldUpTime = 0.0, holdOffers = true)
        awaitCall("received Success")
        Sdk.customEvent("purchase")
        awaitCall("changed Failure")
        assertTrue("prepare" !in calls)
    }

    @Test
    fun aFailedLoadWithNoMarkerFails() {
        // The stub is stopped before start and the test does not wait for the config, so the offer
        // fails.
        start(AnalyticsServerStub().apply { stop() }, waitForConfig = false)
        awaitCall("changed Failure")
    }

    @Test
    fun aSwitchToAnotherUserResetsTheStateAndStartsTheOfferFlowAgain() {
        joinGroup()
        Sdk.applyConfig()
        Sdk.setUserId("bob")
        awaitCall("received Success", 2)
        // drop(3) skips the first three calls. The user switch adds a fresh "received Success"
        // after the first user's later calls.
        assertEquals(listOf("prepare", "changed Success", "received Success"), calls.drop(3))
        Sdk.applyConfig()
        drain()
        assertTrue(Sdk.getConfig().isEmpty())
        Sdk.customEvent("purchase")
        // The first user already produced two "changed Success" calls, so the third one belongs to
        // the new user.
        awaitCall("changed Success", 3)
    }

    @Test
    fun backgroundStopsAndForegroundStartsTheAbActivity() {
        start()
        awaitCall("received Success")
        // While in the background the purchase event leads to no call. The offer arrives only
        // after foreground.
        background()
        Sdk.customEvent("purchase")
        Thread.sleep(300)
        drain()
        assertEquals(listOf("received Success"), calls)
        foreground()
        awaitCall("changed Success")
    }
}
