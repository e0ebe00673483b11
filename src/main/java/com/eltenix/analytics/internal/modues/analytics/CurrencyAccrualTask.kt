/*
 * Defers a currency-accrual report until invoked, then checks for a backend, validates the
 * currency name, amount and source, and forwards to the backend unless validation returns null or
 * the source is excluded.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CurrencyAccrualTask(
    val gateway: AnalyticsFacade,
    val currencyName: String,
    val amount: Int,
    val source: String,
    val accrualType: DTDAccrualType,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            gateway.logNotInitialized("currencyAccrual")
        } else {
            // The Int amount is widened to Long for validation and again for the send; the accrual
            // type skips validation and is passed through as given.
            val accrualEvent = ValidatorRules.validateCurrencyAccrual(currencyName, amount.toLong(), source)
            if (accrualEvent != null && !Validator.isExcluded("ca", source)) {
                core.sendCurrencyAccrual(
                    accrualEvent.currencyName,
                    amount.toLong(),
                    accrualEvent.source,
                    accrualType
                )
            }
        }
    }
}
