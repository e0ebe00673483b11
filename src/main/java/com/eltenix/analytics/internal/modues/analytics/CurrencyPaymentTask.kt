/*
 * Defers a payment report whose handling splits on the payment type: real-currency payments and
 * subscriptions share validation and the sending call but use different log names, validation
 * labels and exclusion codes. Without a backend only the type-specific not-initialized message is
 * logged.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.correncyPayment.CurrencyPaymentType
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CurrencyPaymentTask(
    val gateway: AnalyticsFacade,
    val paymentType: CurrencyPaymentType,
    val productId: String,
    val price: Double,
    val currency: String,
    val receipt: String?,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            when (paymentType) {
                CurrencyPaymentType.REAL_CURRENCY -> gateway.logNotInitialized("realCurrencyPayment")
                CurrencyPaymentType.SUBSCRIPTION -> gateway.logNotInitialized("subscriptionPayment")
            }
        } else {
            when (paymentType) {
                CurrencyPaymentType.REAL_CURRENCY -> {
                    // Validation is labelled with the event name for this payment kind, and a null
                    // result drops the payment without sending anything.
                    val paymentEvent = ValidatorRules.validateCurrencyPayment(
                        "RealCurrencyPayment",
                        productId,
                        price,
                        currency,
                        receipt,
                    )
                    if (paymentEvent != null && !Validator.isExcluded("rp", null)) {
                        // The payment type travels with the validated data, so the sink can tell a
                        // real-currency payment from a subscription even though both use the same
                        // method.
                        core.sendCurrencyPayment(paymentEvent, paymentType)
                    }
                }
                CurrencyPaymentType.SUBSCRIPTION -> {
                    val paymentEvent = ValidatorRules.validateCurrencyPayment(
                        "SubscriptionPayment",
                        productId,
                        price,
                        currency,
                        receipt,
                    )
                    // Subscriptions are checked against their own exclusion code, so either kind
                    // can be excluded without affecting the other.
                    if (paymentEvent != null && !Validator.isExcluded("sbs", null)) {
                        core.sendCurrencyPayment(paymentEvent, paymentType)
                    }
                }
            }
        }
    }
}
