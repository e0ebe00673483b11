/*
 * Calls startActivity on the backend if one is set; otherwise it does nothing and logs nothing.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class StartBackendActivityAction(private val facade: AnalyticsFacade) : () -> Unit {
    override fun invoke() {
        facade.backend?.startActivity()
    }
}
