/*
 * State stores and the server side of the A/B flow. ExperimentStore and MarkerStorage keep
 * per-user data keyed by the User object current at each call, while AudienceStore keeps one set
 * of marks for whoever is current. AbBackend posts to the network, parses answers into Experiment
 * and ExperimentOffer lists, and hands them to handler objects along with the logic. Config load
 * errors are moved to the incoming queue, but answers are handled on the network thread.
 * TimeoutTask measures the config wait and the activation wait.
 */
package com.eltenix.analytics.internal.modues.abtest

import android.content.Context
import com.eltenix.analytics.internal.backend.Network
import com.eltenix.analytics.internal.backend.repository.ExperimentOffer
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.Experiment
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiment
import com.eltenix.analytics.internal.queue.QueueManager
import org.json.JSONObject

/**
 * userCounting is the module's tracking-availability getter.
 */
internal class AppContext(private val context: Context, private val userCounting: () -> Boolean) {
    fun isUserCounting() = userCounting()

    /**
     * versionName can be null, which gives UserData with no app version; such data matches only
     * experiments without one.
     */
    fun getAppData() = UserData(context.packageManager.getPackageInfo(context.packageName, 0).versionName)
}

/** The remote config's experiments, and per user the ones the server refused. */
internal class ExperimentStore(private val currentUser: () -> User, private val onInactive: (List<Experiment>) -> Unit) {
    var experiments: List<Experiment> = emptyList()
        private set
    private var version: Long? = null
    /**
     * Keyed by User identity, so a user renamed by replaceUserId keeps its refused set.
     */
    private val refused = mutableMapOf<User, MutableSet<Long>>()

    fun getAbTestsProjectVersion() = version

    fun applyRemoteConfig(config: RemoteConfig) {
        // Only the version is taken here; experiments arrive through applyExperiments.
        version = config.version
    }

    fun applyExperiments(list: List<Experiment>) {
        experiments = list
        // Inactive experiments are reported on every apply, including ones reported before.
        onInactive(list.filterNot { it.isActivated })
    }

    /**
     * Returns the current user's refused set, creating an empty one on first use.
     */
    fun createExperimentState() = refused.getOrPut(currentUser()) { mutableSetOf() }

    fun markAsRefused(experimentId: Long) {
        createExperimentState().add(experimentId)
    }

    /**
     * Checking never creates an entry for the user.
     */
    fun isRefused(experimentId: Long) = refused[currentUser()]?.contains(experimentId) == true

    fun deleteInactiveExperimentsState(list: List<Experiment>) {
        // Removes the given IDs from every user's refused set; for example, removing [3] turns
        // {A:[1,3], B:[3]} into {A:[1], B:[]}.
        refused.values.forEach { ids -> ids.removeAll(list.map { it.id }.toSet()) }
    }
}

/** The current user's suitable experiments, less those processed or already asked about. */
internal class AudienceStore {
    /**
     * IDs seen to match an audience.
     */
    private val suitable = mutableSetOf<Long>()
    /**
     * IDs of accepted offers; they stay excluded until resetAudienceState.
     */
    private val processed = mutableSetOf<Long>()
    /**
     * IDs with an offer request sent; after clearTemporaryProcessedExperiments they are returned
     * again.
     */
    private val temporaryProcessed = mutableSetOf<Long>()

    fun markAsSuitable(experimentId: Long) {
        suitable.add(experimentId)
    }

    /**
     * Set difference: for example, suitable {1,2,3}, processed {1} and temporary {3} give
     * [SuitableExperiment(2)].
     */
    fun getSuitableExperiments() = (suitable - processed - temporaryProcessed).map(::SuitableExperiment)

    fun markAsProcessed(experimentId: Long) {
        processed.add(experimentId)
    }

    fun markAsProcessed(experiments: List<SuitableExperiment>) = experiments.forEach { markAsProcessed(it.experimentId) }

    fun markAsTemporaryProcessed(experiments: List<SuitableExperiment>) = experiments.forEach { temporaryProcessed.add(it.experimentId) }

    /**
     * Clears only the suitable marks; processed and temporary IDs stay.
     */
    fun removeAudienceCheckMarks() = suitable.clear()

    fun clearTemporaryProcessedExperiments() = temporaryProcessed.clear()

    /**
     * Forgets accepted IDs, so those experiments can be returned as suitable again.
     */
    fun resetAudienceState() = processed.clear()
}

/** The group each user was given, and the marker of the experiment running now. */
internal class MarkerStorage(private val currentUser: () -> User) {
    private val markers = mutableMapOf<User, ExperimentMarker>()
    /**
     * The running experiment's marker; it takes precedence over the stored per-user marker.
     */
    private var cached: ExperimentMarker? = null

    /**
     * cached wins even after a user switch, until stopActiveExperiment clears it.
     */
    fun tryLoadExperimentMarker() = cached ?: markers[currentUser()]

    fun cacheExperimentMarker(marker: ExperimentMarker?) {
        cached = marker
        // A null marker clears cached but leaves the user's stored marker in place.
        if (marker != null) markers[currentUser()] = marker
    }

    fun stopActiveExperiment() {
        cached = null
    }

    /**
     * Identity lookup: true only for the same User object that was given a marker.
     */
    fun isUserHasInvolvedGroup(user: User) = markers.containsKey(user)
}

/** The offered group's values, and those the app applied (read from any thread). */
internal class RemoteConfigStore {
    /**
     * Written by applyMarker and copied into config by applyConfig.
     */
    var parameters: Map<String, Any> = emptyMap()

    /**
     * Volatile so that getConfig on any thread sees the map last assigned by applyConfig or
     * resetConfig; the maps are replaced whole, never mutated.
     */
    @Volatile
    var config: Map<String, Any> = emptyMap()

    fun clearRemoteConfigParameters() {
        parameters = emptyMap()
    }
}

/**
 * marker mirrors the applied marker; provider is read by the module's onEvent hook and is null
 * until startOfferFlow; userData holds the last non-null app data.
 */
internal class AbTestState {
    var marker: ExperimentMarker? = null
    var provider: ((EventObject) -> Unit)? = null
    var userData: UserData? = null

    fun setExperimentMarker(experimentMarker: ExperimentMarker?) {
        marker = experimentMarker
    }

    fun setEventProvider(eventProvider: ((EventObject) -> Unit)?) {
        provider = eventProvider
    }
}

/** A wait of holdUpTime seconds from start; it holds until then or until stopped. */
internal class TimeoutTask(val holdUpTime: Double) {
    /**
     * Null when the wait was never started or has been stopped, so isTimeoutValid returns false.
     */
    private var deadline: Long? = null

    fun start() {
        // For example, holdUpTime 10.0 puts the deadline 10000 ms ahead and 0.5 puts it 500 ms
        // ahead; with 0.0, isTimeoutValid is false at any later check.
        deadline = System.currentTimeMillis() + (holdUpTime * 1000).toLong()
    }

    fun stopTask() {
        deadline = null
    }

    fun isTimeoutValid() = deadline?.let { System.currentTimeMillis() < it } ?: false
}

/**
 * Pairs the remote-config wait with the offer activation wait.
 */
internal class AbTestTasks(val configTask: TimeoutTask, val activationTask: TimeoutTask)

/** The server's A/B side: the remote config, and an offer for each suitable experiment. */
internal class AbBackend(private val logic: AbTestLogicImpl, private val network: Network, private val envelope: () -> JSONObject) {
    fun loadRemoteConfig() {
        // Errors are moved to the incoming queue, while the answer is parsed and handled on the
        // network thread.
        network.post("/remote-config", envelope(), { QueueManager.runIncoming { LoadErrorHandler(logic)(it) } }) {
            RemoteConfigHandler(logic)(parseRemoteConfig(it))
        }
    }

    fun receiveAbBackendOffers() {
        // Every suitable experiment is marked temporary before any request goes out, so a repeat
        // call during the wait sends no second request for it.
        val suitable = logic.audienceStore.getSuitableExperiments()
        logic.audienceStore.markAsTemporaryProcessed(suitable)
        suitable.forEach { experiment ->
            network.post("/offers", envelope().put("experimentId", experiment.experimentId)) { answer ->
                val offers = answer.getJSONArray("offers")
                // The handler receives every offer in the answer together with the experiment that
                // was asked about.
                InvolvedExperimentsHandler(logic)(List(offers.length()) { i ->
                    offers.getJSONObject(i).let { ExperimentOffer(it.getLong("experimentId"), it.getString("group")) }
                }, experiment)
            }
        }
    }

    private fun parseRemoteConfig(json: JSONObject): RemoteConfig {
        val list = json.getJSONArray("experiments")
        // A missing or empty audience or appVersion becomes null, meaning any event or any
        // version; for example, {"id":5,"active":true,"groups":{"A":{"x":1}}} gives an experiment
        // 5, activated, with no audience, no version and group A mapped to x=1.
        return RemoteConfig(List(list.length()) { i ->
            val experiment = list.getJSONObject(i)
            val groups = experiment.getJSONObject("groups")
            Experiment(experiment.getLong("id"), experiment.getBoolean("active"),
                experiment.optString("audience").ifEmpty { null }, experiment.optString("appVersion").ifEmpty { null },
                groups.keys().asSequence().associateWith { name ->
                    groups.getJSONObject(name).let { values -> values.keys().asSequence().associateWith { values.get(it) } }
                })
        }, json.getLong("version"))
    }
}
