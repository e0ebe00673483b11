/*
 * Handles the server's answer to an offer request for one suitable experiment. An empty offer list
 * reports failure to the remote config listener, stops the activation task, marks the experiment
 * refused and finishes loading. When offers arrive while the activation timeout is still valid,
 * the first offer is cached as a marker and accepted. A late answer with holdOffers set reports
 * failure instead and marks the experiment processed.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.backend.repository.ExperimentOffer
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiment
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class InvolvedExperimentsHandler(private val logic: AbTestLogicImpl) :
    (List<ExperimentOffer>, SuitableExperiment) -> Unit {
    override operator fun invoke(offers: List<ExperimentOffer>, suitableExperiment: SuitableExperiment) {
        // Queued with QueueManager.runIncoming rather than run in place, so the shared stores and
        // tasks on logic change on that queue alongside the other handlers that use it.
        QueueManager.runIncoming {
            if (offers.isEmpty()) {
                val exception =
                    Exception("[A/B-Test Module] Server refused to conduct the experiment")
                logic.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
                logic.tasks.activationTask.stopTask()
                logic.experimentStore.markAsRefused(suitableExperiment.experimentId)
                AbTestLogicImpl.finishLoading(logic)
                Logger.error("[A/B-Test Module] Suitable experiments [${suitableExperiment.experimentId}] marked as refused")
            } else {
                if (logic.tasks.activationTask.isTimeoutValid()) {
                    // Only the first offer is used, and any further offers are ignored; the marker
                    // is cached before acceptOffer runs.
                    offers.firstOrNull()?.let {
                        val marker = ExperimentMarker(it.experimentId, it.group)
                        Logger.info("[A/B-Test Module] Offer accept experiment id:[${it.experimentId}] group:[${it.group}]")
                        logic.markerStorage.cacheExperimentMarker(marker)
                        logic.acceptOffer(marker)
                    }
                } else {
                    // A late offer with holdOffers false is dropped with no callback and no state
                    // change.
                    if (logic.holdOffers) {
                        val exception =
                            Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${logic.tasks.activationTask.holdUpTime} seconds")
                        logic.remoteConfigListener?.onChanged(
                            DTDRemoteConfigChangeResult.Failure,
                            exception
                        )
                        logic.audienceStore.markAsProcessed(suitableExperiment.experimentId)
                        Logger.info("[A/B-Test Module] Suitable experiments [${suitableExperiment.experimentId}] marked as refused")
                        AbTestLogicImpl.finishLoading(logic)
                    }
                }
            }
        }
    }
}
