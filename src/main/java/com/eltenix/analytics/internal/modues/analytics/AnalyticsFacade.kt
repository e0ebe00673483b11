/*
 * Routes public analytics calls to an optional EventSink, doing the work on the incoming queue.
 * Each queued block reads backend only when it runs, so a sink assigned after a call is queued but
 * before it runs is still used. A null sink means the call is dropped with an error from
 * logNotInitialized, which the action classes in this package also use. ActivityController
 * connects lifecycle callbacks to the sink's start and stop on the same queue.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.CurrentBalanceEvent
import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AnalyticsFacade {
    /**
     * Stays null until assigned from outside; every entry point checks it before use.
     */
    @JvmField
    var backend: EventSink? = null
    @JvmField
    val activityController = ActivityController(this)

    fun trackVirtualCurrencyPayment(purchaseId: String, purchaseType: String, paymentSum: Int,
                                    resources: Map<String, Int>) {
        QueueManager.runIncoming {
            // Copied into a local val because a mutable property cannot be smart-cast, so the null
            // check holds for the rest of the block.
            val backend = backend
            if (backend == null) {
                logNotInitialized("virtualCurrencyPayment")
                return@runIncoming
            }
            // Widens each Int amount to Long for CurrentBalanceEvent, e.g. {"gold" to 5} becomes
            // {"gold" to 5L}; toMap() passes a read-only copy.
            val converted: MutableMap<String, Long> = mutableMapOf()
            for ((key, value) in resources) {
                converted[key] = value.toLong()
            }
            val sum = paymentSum.toLong()
            val validated = ValidatorRules.validateVirtualCurrencyPayment(purchaseId, purchaseType, sum,
                    CurrentBalanceEvent(converted.toMap()))
            // The payment is sent only when validation returns a result and "vp" is not excluded
            // for this purchase id; otherwise it is dropped without a message here.
            if (validated != null && !Validator.isExcluded(
                    "vp", purchaseId)) {
                // Id, type and resources come from the validated result, while the sum is the
                // locally widened paymentSum.
                backend.virtualCurrencyPayment(
                        validated.purchaseId, validated.purchaseType, sum, validated.boundedResources)
            }
        }
    }

    fun sendBufferedEvents() {
        QueueManager.runIncoming {
            val backend = backend
            if (backend == null) {
                logNotInitialized("sendBufferedEvents")
            } else {
                backend.sendBufferedEvents()
            }
        }
    }

    /**
     * Message embeds the method name, e.g. "In the levelUp method an error has occurred: ...";
     * null is passed as the second argument.
     */
    fun logNotInitialized(method: String) {
        Logger.error("In the $method method an error has occurred: " +
                "The SDK is not initialized yet!", null)
    }

    /**
     * Its tasks forward start and stop to the backend and do nothing if it is null; foreground
     * and background post them on the incoming queue.
     */
    class ActivityController(private val facade: AnalyticsFacade) : ILifecycle {
        override fun onEnterForeground() = QueueManager.runIncoming(StartActivityTask(facade))

        override fun onEnterBackground() = QueueManager.runIncoming(StopActivityTask(facade))

        private class StartActivityTask(private val facade: AnalyticsFacade) : () -> Unit {
            override fun invoke() {
                facade.backend?.startActivity()
            }
        }

        private class StopActivityTask(private val facade: AnalyticsFacade) : () -> Unit {
            override fun invoke() {
                facade.backend?.stopActivity()
            }
        }
    }
}
