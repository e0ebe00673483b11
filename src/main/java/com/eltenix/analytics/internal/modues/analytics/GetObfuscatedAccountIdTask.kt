/*
 * Hands the account id from the backend to a callback; with no backend the callback gets an empty
 * string first, then the call is logged.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class GetObfuscatedAccountIdTask(
    val gateway: AnalyticsFacade,
    val callback: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            callback("")
            gateway.logNotInitialized("getObfuscatedAccountId")
        } else {
            core.getObfuscatedAccountId(callback)
        }
    }
}
