/*
 * Delivers the device id to a callback; without a backend the callback still fires with an empty
 * string, then the call is logged.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class GetDeviceIdTask(
    val gateway: AnalyticsFacade,
    val callback: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            callback("")
            gateway.logNotInitialized("getDeviceId")
        } else {
            core.getDeviceId(callback)
        }
    }
}
