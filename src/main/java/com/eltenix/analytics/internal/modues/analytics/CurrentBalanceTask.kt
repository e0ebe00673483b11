/*
 * Defers a balance report: the balance map is wrapped in an event and validated, and the result is
 * sent unless the balance code is excluded or validation returns null; without a backend only a
 * log line is written.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.CurrentBalanceEvent
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CurrentBalanceTask(
    val gateway: AnalyticsFacade,
    val balances: Map<String, Long>,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            gateway.logNotInitialized("currentBalance")
        } else {
            val balanceEvent = ValidatorRules.validateCurrentBalance(CurrentBalanceEvent(balances))
            if (!Validator.isExcluded("cb", null) && balanceEvent != null) {
                    core.sendCurrentBalance(balanceEvent)
            }
        }
    }
}
