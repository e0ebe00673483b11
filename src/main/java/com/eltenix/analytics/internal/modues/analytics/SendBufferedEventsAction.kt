/*
 * Delegates to the module's sendBufferedEvents on the invoking thread.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class SendBufferedEventsAction(private val module: AnalyticsModule) : () -> Unit {
    override fun invoke() {
        module.sendBufferedEvents()
    }
}
