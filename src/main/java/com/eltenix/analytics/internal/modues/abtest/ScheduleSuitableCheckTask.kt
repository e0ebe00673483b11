/*
 * Queued check of suitable experiments. If any exist and the activation timeout is still valid, it
 * asks the backend for offers. Once the timeout has passed and holdOffers is set, it reports
 * failure instead, marks the whole list processed and finishes loading.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class ScheduleSuitableCheckTask(private val logic: AbTestLogicImpl) : () -> Unit {

    override operator fun invoke() {
        QueueManager.runIncoming {
            logic.audienceStore.getSuitableExperiments().let {
                // With no suitable experiments nothing happens.
                if (it.isNotEmpty()) {
                    if (logic.tasks.activationTask.isTimeoutValid()) {
                        logic.backend.receiveAbBackendOffers()
                    } else {
                        // With holdOffers false an expired timeout is ignored without any
                        // callback.
                        if (logic.holdOffers) {
                            val exception =
                                Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${logic.tasks.activationTask.holdUpTime} seconds")
                            logic.remoteConfigListener?.onChanged(
                                DTDRemoteConfigChangeResult.Failure,
                                exception
                            )
                            logic.audienceStore.markAsProcessed(it)
                            Logger.info("[A/B-Test Module] Suitable experiments [${it}] marked as refused")
                            AbTestLogicImpl.finishLoading(logic)
                        }
                    }
                }
            }
        }
    }
}
