/*
 * Sets the user id on the backend once validateUserId accepts it; a rejected id is reported as a
 * canceled call.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SetUserIdAction(private val facade: AnalyticsFacade,
                            private val userId: String) : () -> Unit {
    override fun invoke() {
        val backend = facade.backend
        if (backend == null) {
            facade.logNotInitialized("SetUserId")
            return
        }
        val info = ValidatorRules.validateUserId("SetUserId", userId)
        if (info != null) {
            // Passes the validated result rather than the raw userId string.
            backend.setUserId(info)
        } else {
            ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
        }
    }
}
