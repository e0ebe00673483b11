/*
 * When invoked, queues module.activity.updateLastBackgroundTime() on the incoming queue.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class UpdateBackgroundTimeDispatcher(private val module: AnalyticsModule) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming { module.activity.updateLastBackgroundTime() }
    }
}
