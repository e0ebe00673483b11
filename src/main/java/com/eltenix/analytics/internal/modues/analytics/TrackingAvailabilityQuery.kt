/*
 * Passes tracking availability to the callback; with no backend it answers true, while the other
 * queries here answer false or an empty string.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class TrackingAvailabilityQuery(private val facade: AnalyticsFacade,
                                private val callback: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        val backend = facade.backend
        if (backend == null) {
            callback(true)
            facade.logNotInitialized("getTrackingAvailability")
            return
        }
        backend.getTrackingAvailability(callback)
    }
}
