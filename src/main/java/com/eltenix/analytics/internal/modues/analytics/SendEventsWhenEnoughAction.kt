/*
 * Logs that enough events are buffered, then flushes them through module.sender on the invoking
 * thread.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.logger.Logger

internal class SendEventsWhenEnoughAction(private val module: AnalyticsModule) : () -> Unit {
    override fun invoke() {
        Logger.debug("There are enough events for dispatching")
        module.sender.sendBufferedEvents()
    }
}
