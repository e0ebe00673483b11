/*
 * Passes the backend's user id to the callback; with no backend the callback gets an empty string
 * rather than null, then the error is logged.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class UserIdQuery(private val facade: AnalyticsFacade,
                       private val callback: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        val backend = facade.backend
        if (backend == null) {
            callback("")
            facade.logNotInitialized("getUserId")
            return
        }
        backend.getUserId(callback)
    }
}
