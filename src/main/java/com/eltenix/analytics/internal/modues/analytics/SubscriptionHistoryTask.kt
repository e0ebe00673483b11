/*
 * Defers a subscription-history report: the ids are validated into a list of JSON objects, which
 * goes to the backend unless validation returns null or the subscription-history code is excluded;
 * with no backend only a log is written.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SubscriptionHistoryTask(
    val gateway: AnalyticsFacade,
    val subscriptionIds: List<String>,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            gateway.logNotInitialized("subscriptionHistory")
        } else {
            val subscriptionData = ValidatorRules.validateSubscriptionHistory(subscriptionIds)
            if (subscriptionData != null && !Validator.isExcluded("sbsr", null)) {
                core.sendSubscriptionHistory(subscriptionData)
            }
        }
    }
}
