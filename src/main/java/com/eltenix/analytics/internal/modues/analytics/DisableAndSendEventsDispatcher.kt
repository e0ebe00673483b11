/*
 * On the incoming queue, turns tracking off first and only then asks the sender to flush buffered
 * events.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class DisableAndSendEventsDispatcher(private val module: AnalyticsModule) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming {
            module.setTrackingEnabled(false)
            module.sender.sendBufferedEvents()
        }
    }
}
