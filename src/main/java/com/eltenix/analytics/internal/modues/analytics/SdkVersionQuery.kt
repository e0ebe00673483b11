/*
 * Passes the backend's SDK version to the callback; with no backend the callback gets an empty
 * string first, then the error is logged.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class SdkVersionQuery(private val facade: AnalyticsFacade,
                               private val callback: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        val backend = facade.backend
        if (backend == null) {
            callback("")
            facade.logNotInitialized("getSDKVersion")
            return
        }
        backend.getSdkVersion(callback)
    }
}
