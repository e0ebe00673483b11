/*
 * Base for the SDK tests: initialize starts the SDK against an AnalyticsServerStub, and open,
 * background and foreground drive a Robolectric Activity through its lifecycle. Each step ends
 * with drain so the SDK's queued work has run before the test looks. answer and await turn
 * callbacks and background results into plain values, and stopServer backgrounds the app and stops
 * the server after every test. open must run before background or foreground, which use the
 * activity it creates.
 */
package com.eltenix.analytics

import android.app.Activity
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.stubs.AnalyticsServerStub
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Starts the SDK against the stand-in server and plays the app's foreground and background. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    lateinit var server: AnalyticsServerStub
    private var activity: ActivityController<Activity>? = null
    private var inForeground = false
    /**
     * Throws a NullPointerException while DTDAnalytics.module is null.
     */
    internal val module get() = DTDAnalytics.module!!

    /** The remote config listener's calls, in order. */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val listener = object : DTDRemoteConfigListener {
        override fun onReceived(result: DTDRemoteConfigReceiveResult) { calls += "received $result" }
        override fun onPrepareToChange() { calls += "prepare" }
        override fun onChanged(result: DTDRemoteConfigChangeResult, ex: Exception?) { calls += "changed $result" }
    }

    fun initialize(stub: AnalyticsServerStub, activationHoldUpTime: Double = 10.0, holdOffers: Boolean = false) {
        server = stub
        DTDAnalytics.initialize(RuntimeEnvironment.getApplication(), server.url, listener,
            activationHoldUpTime = activationHoldUpTime, holdOffers = holdOffers)
        drain()
    }

    /** Initializes, goes to the foreground and waits for the server's config to be applied. */
    fun start(
        stub: AnalyticsServerStub = AnalyticsServerStub(),
        activationHoldUpTime: Double = 10.0,
        holdOffers: Boolean = false,
        waitForConfig: Boolean = true,
    ) {
        initialize(stub, activationHoldUpTime, holdOffers)
        open(waitForConfig)
    }

    /** The app's first activity starts. */
    fun open(waitForConfig: Boolean = true) {
        val first = module.config.entry
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        inForeground = true
        // Compares by reference, so any new entry object counts as the config having arrived, even
        // one equal in content to the old.
        if (waitForConfig) await("the config") { module.config.entry !== first }
        drain()
    }

    fun background() {
        // Throws if open has not run, as activity is still null then.
        activity!!.pause().stop()
        inForeground = false
        drain()
    }

    fun foreground() {
        activity!!.restart().resume()
        inForeground = true
        drain()
    }

    fun drain() {
        val latch = CountDownLatch(1)
        QueueManager.runIncoming { latch.countDown() }
        // Returns once the marker task given to QueueManager.runIncoming has run, or after 5
        // seconds without failing, because the latch's timeout result is ignored.
        latch.await(5, TimeUnit.SECONDS)
    }

    fun <T> answer(call: ((T) -> Unit) -> Unit): T? {
        var result: T? = null
        // A callback that runs only after drain returns leaves the result null.
        call { result = it }
        drain()
        return result
    }

    fun <T> await(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // A false result counts as not ready yet, so a Boolean condition can be awaited: {
            // size == 5 } returns true once five events are there.
            value()?.takeIf { it != false }?.let { return it }
            // Polls every 20 ms and fails with an IllegalStateException naming what after 5000 ms.
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun names(code: String) = server.received(code).map { it.getString("name") }

    @After
    fun stopServer() {
        // Backgrounding first runs the activity's pause and stop and drains, so the SDK's
        // lifecycle work finishes before the server goes away.
        if (inForeground) background()
        // server is set only by initialize, so a test that never initialized has no server to
        // stop.
        if (::server.isInitialized) server.stop()
    }
}
