/*
 * Turns each backend call into an EventObject added to the EventBuffer; currency accruals are
 * summed in memory, and accrueCurrency emits one event per key. startActivity and stopActivity
 * follow the foreground. A session starts when none exists, or after a background at least
 * sessionTimeout long, which runs pending processing and requests the server config. Going to
 * background records the time, flushes accruals, sends buffered events and resets timers.
 * setUserId switches the current user, starts a new session while active, and reports the previous
 * user. Getters answer through callbacks on the calling thread.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.content.Context
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.Network
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.CurrentBalanceEvent
import com.eltenix.analytics.internal.domain.events.correncyPayment.CurrencyPaymentType
import com.eltenix.analytics.internal.validator.PaymentData
import com.eltenix.analytics.internal.validator.SocialNetworkPostData
import com.eltenix.analytics.internal.validator.ValidateAdImpressionData
import java.util.UUID
import org.json.JSONObject

/**
 * The analytics core the tasks forward to. Its members run on the incoming queue; events are
 * buffered per session and sent to the server given at start.
 */
internal class AnalyticsModule(context: Context, serverUrl: String) : EventSink {
    val storage = Storage(context)
    val network = Network(serverUrl)
    val config = ModuleConfig(this)
    val history = History(this)
    val users = Users(this)
    val activity = SessionActivity()
    val sessionInfo get() = activity
    val timers = Timers(this)
    val events = EventBuffer(this)
    val sender = Sender(this)

    /** Told of each switch of the current user, with the previous one. */
    var onUserChange: (User) -> Unit = {}

    /** Told of the ElteNix ID in each config the server sends. */
    var onEltenixId: (Long) -> Unit = {}

    /** Accrued amounts by currency, source and accrual type, summed until the accrual timer. */
    private val accruals = mutableMapOf<List<String>, Long>()

    private fun requestConfig() {
        // onEltenixId runs before ConfigReceivedHandler, both on the network thread; a failed
        // request is only logged by Network's default onError.
        network.post("/config", sender.envelope()) { answer ->
            val entry = ConfigEntry(answer)
            onEltenixId(entry.eltenixId)
            ConfigReceivedHandler(this)(entry)
        }
    }

    private fun startSession() {
        // Session IDs strictly increase: for example, a current time of 1000 with a previous ID of
        // 1000 gives 1001, so two sessions in the same millisecond still differ.
        activity.sessionId = maxOf(System.currentTimeMillis(), (activity.sessionId ?: 0) + 1)
        // The new session ID is also copied onto the current user.
        users.current.sessionId = activity.sessionId
        PendingProcessingDispatcher(this)()
        requestConfig()
    }

    private fun add(code: String, vararg data: Pair<String, Any?>) = events.addEvent(EventObject(code, mapOf(*data)))

    fun removeUsers(inactive: List<User>) {
        // removeAll matches by equals, which for User is identity.
        users.all.removeAll(inactive)
    }

    fun accrueCurrency() {
        // Each key is [currency, source, accrual type name]; for example, Earned accruals of 5 and
        // 3 "gold" from "quest" give one event with amount 8.
        accruals.forEach { (key, amount) ->
            add("ca", "currency" to key[0], "source" to key[1], "type" to key[2], "amount" to amount)
        }
        // Cleared after emitting, so the next period starts from zero.
        accruals.clear()
    }

    fun processPendingEventsOnSessionStart() = events.processPending()

    override fun sendCurrentBalance(event: CurrentBalanceEvent) = events.addEvent(event)

    /**
     * Nothing is sent here; the sum waits for accrueCurrency.
     */
    override fun sendCurrencyAccrual(name: String, amount: Long, source: String, accrualType: DTDAccrualType) {
        val key = listOf(name, source, accrualType.name)
        accruals[key] = (accruals[key] ?: 0) + amount
    }

    override fun sendCurrencyPayment(paymentData: PaymentData, type: CurrencyPaymentType) =
        add(if (type == CurrencyPaymentType.REAL_CURRENCY) "rp" else "sbs", "productId" to paymentData.productId,
            "price" to paymentData.price, "currency" to paymentData.currency, "receipt" to paymentData.receipt)

    override fun sendStartProgression(eventName: String, params: DTDStartProgressionEventParameters) =
        add("pe", "name" to eventName, "stage" to "start", "difficulty" to params.difficulty, "source" to params.source)

    override fun sendFinishProgression(eventName: String, params: DTDFinishProgressionEventParameters) =
        add("pe", "name" to eventName, "stage" to "finish", "success" to params.successfulCompletion,
            "duration" to params.duration, "spent" to params.spent, "earned" to params.earned)

    override fun sendCustomEvent(eventName: String, params: Map<String, Any>) = add("ce", "name" to eventName, "params" to params)

    override fun sendTutorial(step: Int) = add("tr", "step" to step)

    override fun sendSubscriptionHistory(subscriptionData: List<JSONObject>) {
        add("sbsr", "subscriptions" to subscriptionData)
        // Once a history has been sent, isRestoreTransactionHistoryRequired answers false.
        history.restoreRequired = false
    }

    override fun sendSocialNetworkPost(event: SocialNetworkPostData) =
        add("sp", "network" to event.network.value, "reason" to event.reason)

    override fun levelUp(level: Int, event: CurrentBalanceEvent) {
        // The user's level is set before the event is added.
        users.current.level = level
        add("lu", "level" to level, "balance" to event.balance)
    }

    override fun replaceUserId(prevUserName: String, userName: String) {
        // Renames, in place, the first user holding the old ID; with no match nothing changes.
        users.all.firstOrNull { it.userId == prevUserName }?.userId = userName
    }

    override fun virtualCurrencyPayment(purchaseId: String, purchaseType: String, sum: Long, event: CurrentBalanceEvent) =
        add("vp", "purchaseId" to purchaseId, "purchaseType" to purchaseType, "sum" to sum, "resources" to event.balance)

    override fun sendAdImpression(eventData: ValidateAdImpressionData) = add("adrv", "network" to eventData.network,
        "revenue" to eventData.revenue, "placement" to eventData.placement, "source" to eventData.source)

    override fun sendReferralProperties(properties: Map<DTDReferralProperty, String>) =
        add("rf", "properties" to properties.mapKeys { it.key.name })

    override fun socialNetworkConnect(network: DTDSocialNetwork) = add("sc", "network" to network.value)

    override fun setCurrentLevel(level: Int) {
        users.current.level = level
    }

    override fun currentLevelValue() = users.current.level

    /**
     * Like the other getters, this calls the callback synchronously on the calling thread.
     */
    override fun getCurrentLevel(callback: (Int) -> Unit) = callback(currentLevelValue())

    override fun setUserId(userId: String) {
        val previous = users.current
        // Setting the current ID again does nothing: no new session and no notice.
        if (previous.userId == userId) return
        // A known user is reused with its level and session; an unknown one is created and added
        // to all.
        users.current = users.all.firstOrNull { it.userId == userId } ?: User(userId).also { users.all.add(it) }
        // A new session starts here only while the app is in the foreground.
        if (activity.isActive()) startSession()
        // Called after the switch, with the user that was current before it.
        onUserChange(previous)
    }

    override fun getUserId(callback: (String?) -> Unit) = callback(users.current.userId)

    override fun getDeviceId(callback: (String) -> Unit) = callback(storage.deviceId)

    override fun getTrackingAvailability(callback: (Boolean) -> Unit) = callback(config.getTrackingAvailable())

    /** Switching tracking off sends what is buffered and stops the timers; on, it restarts them. */
    override fun setTrackingEnabled(enabled: Boolean) {
        // changed compares against the old availability, so setting the same value only resets the
        // timers.
        val changed = config.getTrackingAvailable() != enabled
        config.trackingEnabled = enabled
        timers.resetTimers()
        if (changed) if (enabled) EnableAndSendEventsAction(this)() else DisableAndSendEventsDispatcher(this)()
    }

    override fun getObfuscatedAccountId(callback: (String) -> Unit) =
        callback(UUID.nameUUIDFromBytes((users.current.userId ?: storage.deviceId).toByteArray()).toString())

    override fun isRestoreTransactionHistoryRequired(callback: (Boolean) -> Unit) = callback(history.restoreRequired)

    override fun getSdkVersion(callback: (String) -> Unit) = callback(SDK_VERSION)

    override fun sendBufferedEvents() = sender.sendBufferedEvents()

    /** A new session starts on the first foreground and after a background longer than the config's timeout. */
    override fun startActivity() {
        // Read before active is set; a null value skips the timeout test.
        val background = activity.lastBackgroundTime
        activity.active = true
        // For example, with a timeout of 600000 ms, returning after 599 s keeps the session and
        // returning after 600 s starts a new one.
        if (activity.sessionId == null ||
            background != null && System.currentTimeMillis() - background >= config.entry.sessionTimeout) startSession()
        // Timers are reset on every return to the foreground.
        timers.resetTimers()
    }

    override fun stopActivity() {
        activity.active = false
        // Accruals are flushed into the buffer before it is sent, so they go out in the same send.
        UpdateBackgroundTimeDispatcher(this)()
        accrueCurrency()
        sender.sendBufferedEvents()
        timers.resetTimers()
    }

    companion object {
        /**
         * The value getSdkVersion reports.
         */
        const val SDK_VERSION = "1.0.0"
    }
}
