/*
 * startActivity starts the offer flow when no config version is stored, and otherwise runs
 * ResetAbTestDataTask. The offer flow installs EventHandler as the event provider and loads the
 * remote config. Events then reach processEvent, which marks suitable experiments. Once one is
 * found while active, processEvent schedules ScheduleSuitableCheckTask every second on a shared
 * daemon thread, until finishLoading cancels it. acceptOffer and applyMarker record the group and
 * stage its values in parameters, which the app sees only after applyConfig.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.backend.Network
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The A/B logic: loads the remote config, finds the experiments the user is suitable for, asks
 * the server for an offer and applies the offered group's values. Runs on the incoming queue but
 * for getConfig.
 */
internal class AbTestLogicImpl(
    val appContext: AppContext,
    network: Network,
    currentUser: () -> User,
    envelope: () -> JSONObject,
    val remoteConfigListener: DTDRemoteConfigListener?,
    configHoldUpTime: Double,
    activationHoldUpTime: Double,
    val holdOffers: Boolean,
) : AbTestLogic {
    /**
     * Each time experiments are applied, the store passes the inactive ones to
     * InactiveExperimentsCleaner.
     */
    val experimentStore = ExperimentStore(currentUser) { InactiveExperimentsCleaner(this)(it) }
    val audienceStore = AudienceStore()
    val markerStorage = MarkerStorage(currentUser)
    val remoteConfigStore = RemoteConfigStore()
    val state = AbTestState()
    val tasks = AbTestTasks(TimeoutTask(configHoldUpTime), TimeoutTask(activationHoldUpTime))
    val backend = AbBackend(this, network, envelope)
    var userChangeInProgress = false
    private var active = false
    /**
     * Non-null exactly while the periodic check is scheduled; processEvent schedules a check only
     * when this is null.
     */
    private var suitableCheck: ScheduledFuture<*>? = null

    override fun applyConfig() {
        // Staged values reach getConfig only here, so a group change does not alter what the app
        // reads until it asks.
        remoteConfigStore.config = remoteConfigStore.parameters
    }

    override fun resetConfig() {
        remoteConfigStore.config = emptyMap()
    }

    override fun getConfig() = remoteConfigStore.config

    override fun startActivity() {
        active = true
        // A null version means no remote config has been applied, so the first activation fetches
        // one.
        if (experimentStore.getAbTestsProjectVersion() == null) {
            UserDataHandler(this)(UserData())
            startOfferFlow()
        } else {
            ResetAbTestDataTask(this)()
        }
    }

    override fun stopActivity() {
        active = false
        // Leaving the foreground cancels the periodic check but keeps the suitable marks.
        finishLoading(this)
    }

    /** Marks the experiments the user is now suitable for and, while active, starts asking for offers. */
    fun processEvent(event: EventObject?) {
        // A user who already has a marker, cached or stored, gets no further audience checks.
        if (markerStorage.tryLoadExperimentMarker() != null) return
        // An experiment qualifies when it is activated, not refused for this user, and its
        // audience matches either the event code or the event's name value. For example, audience
        // "level_done" matches a custom event whose data has name "level_done". A null event
        // matches only experiments with no audience.
        experimentStore.experiments.filter {
            it.isActivated && !experimentStore.isRefused(it.id) &&
                (it.audience == null || it.audience == event?.code || it.audience == event?.data?.get("name")) &&
                (it.appVersion == null || it.appVersion == state.userData?.appVersion)
        }.forEach { audienceStore.markAsSuitable(it.id) }
        // The activation wait starts together with the first check; the check runs at once and
        // then every SUITABLE_CHECK_PERIOD ms.
        if (active && suitableCheck == null && audienceStore.getSuitableExperiments().isNotEmpty()) {
            tasks.activationTask.start()
            // The check task runs on the scheduler thread, not on the incoming queue.
            suitableCheck = scheduler.scheduleWithFixedDelay({ ScheduleSuitableCheckTask(this)() }, 0,
                SUITABLE_CHECK_PERIOD, TimeUnit.MILLISECONDS)
        }
    }

    fun applyUserData(userData: UserData?) {
        // A null value keeps the previous user data.
        if (userData != null) state.userData = userData
    }

    fun acceptOffer(marker: ExperimentMarker) {
        // Marking the experiment processed first keeps it out of later offer requests.
        audienceStore.markAsProcessed(marker.experimentId)
        // The listener is told once before the values change and once after.
        remoteConfigListener?.onPrepareToChange()
        applyMarker(marker)
        remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
        finishLoading(this)
    }

    fun applyMarker(marker: ExperimentMarker) {
        // Clears the activation deadline, so isTimeoutValid on activationTask is false from here
        // on.
        tasks.activationTask.stopTask()
        state.setExperimentMarker(marker)
        markerStorage.cacheExperimentMarker(marker)
        // Parameters become the group's values, or an empty map when the experiment or group is
        // not in the current experiments.
        remoteConfigStore.parameters =
            experimentStore.experiments.firstOrNull { it.id == marker.experimentId }?.groups?.get(marker.group).orEmpty()
    }

    fun resetState() {
        finishLoading(this)
        // Also clears the config deadline, so its isTimeoutValid turns false.
        tasks.configTask.stopTask()
    }

    /** Audience processing takes the module's events from here on, and the remote config is loaded. */
    fun startOfferFlow() {
        state.setEventProvider(EventHandler(this))
        tasks.configTask.start()
        backend.loadRemoteConfig()
    }

    companion object {
        private const val SUITABLE_CHECK_PERIOD = 1000L
        /**
         * The companion holds one scheduler thread shared by every instance; as a daemon thread it
         * does not keep the process alive.
         */
        private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "eltenix-abtest").apply { isDaemon = true } }

        /** Ends the offer checks of the current loading. */
        fun finishLoading(logic: AbTestLogicImpl) {
            // cancel(false) lets a running check finish but stops later runs; clearing the field
            // lets processEvent schedule again.
            logic.suitableCheck?.cancel(false)
            logic.suitableCheck = null
        }
    }
}
