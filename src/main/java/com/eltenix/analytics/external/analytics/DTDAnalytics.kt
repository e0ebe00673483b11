/*
 * Exposes the SDK as a singleton. initialize builds an AnalyticsModule and an AbTestLogicImpl, and
 * wires the module's event, user-change and ID callbacks into the A/B logic and the identifiers
 * notifier. While the referrer is unsent, it also registers a receiver for the install referrer.
 * The module is published to the facade, the people service and the module property only from a
 * task on the incoming queue, so tasks queued before that task run without a backend. Most public
 * calls wrap a task object and hand it to run; a few go straight to the facade, the A/B manager or
 * the people manager.
 */
package com.eltenix.analytics.external.analytics

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.domain.events.correncyPayment.CurrencyPaymentType
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.lifecycle.LifecycleRepository
import com.eltenix.analytics.internal.modues.abtest.AbTestLogicImpl
import com.eltenix.analytics.internal.modues.abtest.AppContext
import com.eltenix.analytics.internal.modues.abtest.ThreadSafeAbTestManager
import com.eltenix.analytics.internal.modues.abtest.UserChangeHandler
import com.eltenix.analytics.internal.modues.analytics.*
import com.eltenix.analytics.internal.modues.observers.IdentifiersNotifier
import com.eltenix.analytics.internal.modues.observers.IdentifiersTracker
import com.eltenix.analytics.internal.modues.observers.ListenerAttachAction
import com.eltenix.analytics.internal.modues.people.ClearUserAction
import com.eltenix.analytics.internal.modues.people.PeopleManager
import com.eltenix.analytics.internal.modues.people.PeopleServiceImpl
import com.eltenix.analytics.internal.modues.people.ReservedKey
import com.eltenix.analytics.internal.modues.people.UnsetAction
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * The SDK's public entry. initialize joins the modules and starts them against the analytics
 * server at serverUrl; every other call runs on the SDK's queue, and callbacks are answered there.
 * A call before initialize logs an error, and its callback gets an empty answer.
 */
object DTDAnalytics {
    /**
     * The task objects below act through this facade; it has no backend until initialize's queued
     * task sets one.
     */
    private val facade = AnalyticsFacade()
    /**
     * Receives the logic and lifecycle in initialize; applyConfig, resetConfig and getConfig reach
     * the A/B logic through it.
     */
    private val abTestManager = ThreadSafeAbTestManager()
    private val peopleManager = PeopleManager()
    private val identifiersNotifier = IdentifiersNotifier()
    /**
     * Assigned only inside the task that initialize queues, so it stays null until that task runs
     * and is replaced on each later initialize.
     */
    internal var module: AnalyticsModule? = null
        private set

    /**
     * configHoldUpTime and activationHoldUpTime are the seconds that the remote config and an
     * offer are waited for (0 for the config: no wait); with holdOffers, a late offer is refused.
     */
    fun initialize(
        context: Context,
        serverUrl: String,
        remoteConfigListener: DTDRemoteConfigListener? = null,
        configHoldUpTime: Double = 0.0,
        activationHoldUpTime: Double = 10.0,
        holdOffers: Boolean = false,
    ) {
        // The module, the lifecycle repository and the receiver are tied to the Application rather
        // than to the Context passed in.
        val app = context.applicationContext as Application
        val module = AnalyticsModule(app, serverUrl)
        // The A/B logic reads tracking availability and the current user through lambdas, so it
        // sees later changes the module makes; the envelope supplier builds a fresh request body
        // on each call.
        val logic = AbTestLogicImpl(AppContext(app, module.config::getTrackingAvailable), module.network,
            { module.users.current }, module.sender::envelope, remoteConfigListener, configHoldUpTime,
            activationHoldUpTime, holdOffers)
        // Every buffered event is offered to the A/B event provider; until startOfferFlow installs
        // one, provider is null and the event is dropped here.
        module.events.onEvent = { logic.state.provider?.invoke(it) }
        // The handler receives the previous user each time the module's setUserId switches users.
        module.onUserChange = UserChangeHandler(logic)
        // The ID from each config answer goes to IdentifiersTracker, which reports to
        // identifiersNotifier, the notifier that setIdentifiersListener attaches listeners to.
        module.onEltenixId = IdentifiersTracker(identifiersNotifier)::onEltenixIdReceived
        val lifecycle = LifecycleRepository(app)
        // The facade's activity controller hears the app-wide foreground and background changes
        // derived from the started-activity count.
        lifecycle.addLifeCycleListener(facade.activityController)
        abTestManager.initialize(logic, lifecycle)
        // The receiver is registered only while storage reports the referrer as unsent.
        if (!module.storage.isRefererSent()) {
            app.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    // A broadcast without a referrer extra is ignored, and the receiver stays
                    // registered for a later broadcast.
                    val referrer = intent.getStringExtra("referrer") ?: return
                    // The receiver unregisters before queuing, so each receiver handles a referrer
                    // at most once.
                    app.unregisterReceiver(this)
                    // onReceive runs on the main thread, so the module work is moved to the
                    // incoming queue.
                    QueueManager.runIncoming { RefererSentTask(module)(referrer) }
                }
            }, IntentFilter(INSTALL_REFERRER), Context.RECEIVER_EXPORTED)
        }
        // Publishing through the queue means calls queued after initialize find the backend, while
        // calls queued earlier reach the facade with none and take its not-initialized path.
        QueueManager.runIncoming {
            facade.backend = module
            peopleManager.service = PeopleServiceImpl(module)
            this.module = module
        }
    }

    /**
     * This is the broadcast action the receiver filters on.
     */
    private const val INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER"

    /**
     * Each wrapped task runs later on the incoming queue, not on the caller's thread.
     */
    private fun run(task: () -> Unit) = QueueManager.runIncoming(task)

    fun customEvent(eventName: String, parameters: DTDCustomEventParameters = DTDCustomEventParameters()) =
        run(CustomEventTask(facade, eventName, parameters))

    fun currencyAccrual(currencyName: String, amount: Int, source: String, accrualType: DTDAccrualType) =
        run(CurrencyAccrualTask(facade, currencyName, amount, source, accrualType))

    fun realCurrencyPayment(productId: String, price: Double, currency: String, receipt: String? = null) =
        run(CurrencyPaymentTask(facade, CurrencyPaymentType.REAL_CURRENCY, productId, price, currency, receipt))

    fun subscriptionPayment(productId: String, price: Double, currency: String, receipt: String? = null) =
        run(CurrencyPaymentTask(facade, CurrencyPaymentType.SUBSCRIPTION, productId, price, currency, receipt))

    /**
     * Unlike its neighbours, this call goes to the facade directly instead of being wrapped in a
     * task for run.
     */
    fun virtualCurrencyPayment(purchaseId: String, purchaseType: String, amount: Int, resources: Map<String, Int>) =
        facade.trackVirtualCurrencyPayment(purchaseId, purchaseType, amount, resources)

    fun currentBalance(balance: Map<String, Long>) = run(CurrentBalanceTask(facade, balance))

    fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) =
        run(StartProgressionTask(facade, parameters, eventName))

    fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) =
        run(FinishProgressionTask(facade, parameters, eventName))

    fun tutorial(step: Int) = run(TutorialTask(facade, step))

    /**
     * balance defaults to empty, so a level-up can be recorded without resources.
     */
    fun levelUp(level: Int, balance: Map<String, Long> = emptyMap()) = run(LevelUpAction(facade, level, balance))

    fun setCurrentLevel(level: Int) = run(SetCurrentLevelAction(facade, level))

    fun getCurrentLevel(callback: (Int) -> Unit) = run(GetCurrentLevelTask(facade, callback))

    fun referrer(properties: Map<DTDReferralProperty, String>) = run(ReferrerAction(facade, properties))

    fun socialNetworkConnect(network: DTDSocialNetwork) = run(SocialNetworkConnectAction(facade, network))

    fun socialNetworkPost(network: DTDSocialNetwork, reason: String) = run(SocialNetworkPostTask(facade, network, reason))

    fun subscriptionHistory(subscriptionIds: List<String>) = run(SubscriptionHistoryTask(facade, subscriptionIds))

    fun adImpression(network: String, revenue: Double, placement: String, source: String) =
        run(AdImpressionTask(facade, network, revenue, placement, source))

    fun setUserId(userId: String) = run(SetUserIdAction(facade, userId))

    fun replaceUserId(prevUserId: String, userId: String) = run(ReplaceUserIdAction(facade, prevUserId, userId))

    /**
     * The callback receives null while the anonymous user is current.
     */
    fun getUserId(callback: (String?) -> Unit) = run(UserIdQuery(facade, callback))

    fun getDeviceId(callback: (String) -> Unit) = run(GetDeviceIdTask(facade, callback))

    fun getObfuscatedAccountId(callback: (String) -> Unit) = run(GetObfuscatedAccountIdTask(facade, callback))

    fun getSdkVersion(callback: (String) -> Unit) = run(SdkVersionQuery(facade, callback))

    fun setTrackingAvailability(enabled: Boolean) = run(SetTrackingAvailabilityAction(facade, enabled))

    fun getTrackingAvailability(callback: (Boolean) -> Unit) = run(TrackingAvailabilityQuery(facade, callback))

    fun isRestoreTransactionHistoryRequired(callback: (Boolean) -> Unit) = run(RestoreHistoryQuery(facade, callback))

    /**
     * This call goes to the facade directly, not through run.
     */
    fun sendBufferedEvents() = facade.sendBufferedEvents()

    /**
     * applyConfig copies the staged group values into the map that getConfig returns; resetConfig
     * empties that map.
     */
    fun applyConfig() = abTestManager.applyConfig()

    fun resetConfig() = abTestManager.resetConfig()

    /**
     * Returns a value synchronously, unlike the callback-based getters.
     */
    fun getConfig(): Map<String, Any> = abTestManager.getConfig()

    fun setPeopleValue(key: String, value: Any) = peopleManager.set(key, PeopleParameter(value))

    /**
     * The name is stored under ReservedKey.NAME's key instead of a caller-chosen key.
     */
    fun setName(name: String) = peopleManager.setValue("setName", ReservedKey.NAME.key, PeopleParameter(name))

    fun incrementPeopleValue(key: String, value: Number) = peopleManager.increment(key, PeopleParameter(value))

    /**
     * The callback receives the raw value unwrapped from PeopleParameter, or null when the manager
     * passes none.
     */
    fun getPeopleValue(key: String, callback: (Any?) -> Unit) = peopleManager.getValue("getValue", key) { callback(it?.value) }

    fun unsetPeopleValues(keys: List<String>) = run(UnsetAction(peopleManager, keys))

    fun clearUser() = run(ClearUserAction(peopleManager))

    fun setIdentifiersListener(listener: DTDIdentifiersListener) = run(ListenerAttachAction(identifiersNotifier, listener))
}
