/*
 * Runs the SDK end to end as a host app would, printing instead of asserting: it registers the
 * listeners, initializes, opens an Activity, sends a few events, reads values back and finally
 * lists what AnalyticsServerStub stored. Three latches order the steps: events wait for the
 * received config, applyConfig waits for the change notice, and getConfig waits for the level
 * answer.
 */
package com.eltenix.analytics.example

import android.app.Activity
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.stubs.AnalyticsServerStub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** A host app under Robolectric: it uses the SDK against the stand-in server and prints what happened. */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val server = AnalyticsServerStub()
        val received = CountDownLatch(1)
        val changed = CountDownLatch(1)
        val answered = CountDownLatch(1)
        // Registered before initialize so it is in place from the start.
        DTDAnalytics.setIdentifiersListener { println("Identifiers listener: ElteNix ID $it") }
        DTDAnalytics.initialize(RuntimeEnvironment.getApplication(), server.url, object : DTDRemoteConfigListener {
            override fun onReceived(result: DTDRemoteConfigReceiveResult) = println("Remote config: $result").also { received.countDown() }
            override fun onPrepareToChange() = println("Remote config: about to change")
            override fun onChanged(result: DTDRemoteConfigChangeResult, ex: Exception?) =
                println("Remote config changed: $result").also { changed.countDown() }
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Each latch wait gives up after 5 seconds without failing, so the run goes on even if a
        // callback never comes.
        received.await(5, TimeUnit.SECONDS)
        DTDAnalytics.customEvent("purchase", DTDCustomEventParameters(mapOf("item" to "sword")))
        DTDAnalytics.realCurrencyPayment("gems_pack", 4.99, "USD")
        DTDAnalytics.levelUp(2, mapOf("gold" to 120L))
        DTDAnalytics.setPeopleValue("name", "Ann")
        DTDAnalytics.getDeviceId { println("Device id: $it") }
        changed.await(5, TimeUnit.SECONDS)
        // Called only after onChanged has counted down, or after the 5 second wait has run out.
        DTDAnalytics.applyConfig()
        DTDAnalytics.getCurrentLevel { println("Current level: $it").also { answered.countDown() } }
        answered.await(5, TimeUnit.SECONDS)
        println("A/B config values: ${DTDAnalytics.getConfig()}")
        // Runs what has been posted to the main looper before the app goes to the background.
        ShadowLooper.idleMainLooper()
        activity.pause().stop()
        // A fixed pause, not a check, giving work started by backgrounding time to reach the
        // server before its events are printed.
        Thread.sleep(500)
        server.events.forEach { (deviceAndUser, events) -> events.forEach { println("Server received from $deviceAndUser: $it") } }
        server.stop()
    }
}
