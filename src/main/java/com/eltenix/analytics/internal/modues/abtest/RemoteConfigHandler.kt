/*
 * Applies a received remote config on the incoming queue: notifies the listener, stores the config
 * and experiments when needed, rebuilds experiment state and restarts event processing when no
 * marker is cached.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.domain.events.abTests.Experiment
import com.eltenix.analytics.internal.queue.QueueManager

internal class RemoteConfigHandler(private val logic: AbTestLogicImpl) : (RemoteConfig) -> Unit {

    override operator fun invoke(config: RemoteConfig) {
        QueueManager.runIncoming {
            val isEmptyExperiments = config.experiments.isEmpty()
            val cachedMarker = logic.markerStorage.tryLoadExperimentMarker()
            // The receive callback fires only with no cached marker and either a still-valid
            // config timeout or a hold-up time of 0.0. An empty experiment list gives Empty,
            // otherwise Success.
            if (cachedMarker == null && (logic.tasks.configTask.isTimeoutValid() || logic.tasks.configTask.holdUpTime == 0.0)) {
                logic.tasks.configTask.stopTask()
                logic.remoteConfigListener?.onReceived(
                    if (isEmptyExperiments) DTDRemoteConfigReceiveResult.Empty else DTDRemoteConfigReceiveResult.Success
                )
            }
            // Stopped again unconditionally, because the branch above runs only sometimes.
            logic.tasks.configTask.stopTask()
            val localVersion = logic.experimentStore.getAbTestsProjectVersion()
            val newExperiment: Experiment? = config.experiments.firstOrNull { it.isActivated }
            if (localVersion != null) {
                // With a stored version, data is reapplied only if the version differs or an
                // activated experiment arrived; the same version with no activated experiment
                // keeps the stored data.
                if (localVersion != config.version || newExperiment != null) {
                    logic.experimentStore.applyRemoteConfig(config)
                    logic.experimentStore.applyExperiments(config.experiments)
                }
            } else {
                logic.experimentStore.applyRemoteConfig(config)
                logic.experimentStore.applyExperiments(config.experiments)
            }
            logic.experimentStore.createExperimentState()
            logic.applyUserData(null)
            if (logic.markerStorage.tryLoadExperimentMarker() == null) {
                logic.processEvent(null)
            }
        }
    }
}
