/*
 * Decides which payment event code sendCurrencyPayment emits.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

internal enum class CurrencyPaymentType { REAL_CURRENCY, SUBSCRIPTION }
