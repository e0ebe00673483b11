/*
 * Delivers the current level to a callback; without a backend the callback still runs, with 0,
 * before the not-initialized log.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class GetCurrentLevelTask(
    val gateway: AnalyticsFacade,
    val callback: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            callback(0)
            gateway.logNotInitialized("getCurrentLevel")
        } else {
            core.getCurrentLevel(callback)
        }
    }
}
