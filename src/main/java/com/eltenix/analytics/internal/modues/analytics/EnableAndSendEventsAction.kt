/*
 * Turns tracking on, then flushes buffered events, both on the invoking thread.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class EnableAndSendEventsAction(private val module: AnalyticsModule) : () -> Unit {
    override fun invoke() {
        module.setTrackingEnabled(true)
        module.sender.sendBufferedEvents()
    }
}
