/*
 * Forwards the enabled flag to the backend without validation; with no backend it only logs the
 * not-initialized error.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class SetTrackingAvailabilityAction(private val facade: AnalyticsFacade,
                                   private val enabled: Boolean) : () -> Unit {
    override fun invoke() {
        val backend = facade.backend
        if (backend == null) {
            facade.logNotInitialized("setTrackingAvailability")
            return
        }
        backend.setTrackingEnabled(enabled)
    }
}
