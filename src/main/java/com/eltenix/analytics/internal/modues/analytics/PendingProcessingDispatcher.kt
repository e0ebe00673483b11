/*
 * When invoked, queues module.processPendingEventsOnSessionStart on the incoming queue through a
 * method reference.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class PendingProcessingDispatcher(
        private val module: AnalyticsModule
) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming(module::processPendingEventsOnSessionStart)
    }
}
