/*
 * Replaces the previous user id with a new one on the backend after validation; a rejected pair is
 * reported through notifyThatMethodExecutionWasCanceled, and no exclusion check is made.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.ValidatorRules

internal class ReplaceUserIdAction(private val facade: AnalyticsFacade,
                               private val prevUserName: String,
                               private val userName: String) : () -> Unit {
    override fun invoke() {
        val backend = facade.backend
        if (backend == null) {
            facade.logNotInitialized("replaceUserId")
            return
        }
        val info = ValidatorRules.validateReplaceUserId("replaceUserId", prevUserName, userName)
        if (info != null) {
            // Sends the names taken from the validated info, not the raw constructor arguments.
            backend.replaceUserId(info.prevUserName, info.userName)
        } else {
            ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
        }
    }
}
