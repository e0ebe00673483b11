/*
 * Asks the backend whether transaction history must be restored; with no backend the callback
 * receives false at once, before the error is logged.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class RestoreHistoryQuery(private val facade: AnalyticsFacade,
                                private val callback: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        val backend = facade.backend
        if (backend == null) {
            callback(false)
            facade.logNotInitialized("isRestoreTransactionHistoryRequired")
            return
        }
        backend.isRestoreTransactionHistoryRequired(callback)
    }
}
