/*
 * Checks and cleans the arguments of public SDK calls before events are built. Names are trimmed
 * and length-checked, numbers are range-checked through Validator.inInterval, currency codes are
 * upper-cased, and resource maps are filtered and capped. A bad required field makes the rule
 * return null, while optional collections such as custom parameters, resources and referrer
 * entries lose only their bad entries. The data classes carry the cleaned values back to the
 * callers.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.domain.events.CurrentBalanceEvent
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONObject

/**
 * Holds the trimmed product id, the checked price, the upper-cased three-letter currency and the
 * receipt as given.
 */
internal data class PaymentData(val productId: String, val price: Double, val currency: String, val receipt: String?)
internal data class SocialNetworkPostData(val network: DTDSocialNetwork, val reason: String)
internal data class ValidateAdImpressionData(val network: String, val revenue: Double, val placement: String, val source: String)
internal data class CustomEventData(val name: String, val params: Map<String, Any>)
internal data class CurrencyAccrualData(val currencyName: String, val source: String)
/**
 * boundedResources has already passed through boundResources.
 */
internal data class VirtualPaymentData(val purchaseId: String, val purchaseType: String, val boundedResources: CurrentBalanceEvent)
internal data class FinishProgressionData(val eventName: String, val parameters: DTDFinishProgressionEventParameters)
/**
 * Both ids are trimmed and at most 64 characters long.
 */
internal data class ReplaceUserIdData(val prevUserName: String, val userName: String)

/**
 * Each rule logs why it rejects an input and returns null; else it returns the cleaned value.
 */
internal object ValidatorRules {
    /**
     * The number of resource entries kept after filtering.
     */
    private const val MAX_RESOURCES = 24
    /**
     * The number of custom-event parameters kept after filtering.
     */
    private const val MAX_PARAMS = 20

    /** A trimmed name of 1 to max characters, or null. */
    fun validateName(method: String, what: String, value: String, max: Int = 72): String? {
        // Length is checked after trimming, so "  a  " passes as "a" and "   " fails. With max 24
        // a 25-character name fails.
        val trimmed = value.trim()
        if (trimmed.isEmpty() || trimmed.length > max) {
            Logger.error("In the $method method: $what must hold 1 to $max characters, not '$value'")
            return null
        }
        return trimmed
    }

    /** Keeps the first resources with valid names and non-negative amounts. */
    private fun boundResources(method: String, event: CurrentBalanceEvent) = CurrentBalanceEvent(
        event.balance.mapNotNull { (name, amount) ->
            val valid = validateName(method, "The resource name", name, 24)
            // The && skips the amount check when the name fails. A negative amount drops only its
            // own entry. Because filtering runs before take, 30 entries with 2 bad ones keep the
            // first 24 of the 28 good ones in the map's order.
            if (valid != null && Validator.inInterval(method, "The resource amount", amount, 0, Long.MAX_VALUE)) valid to amount else null
        }.take(MAX_RESOURCES).toMap()
    )

    /**
     * Only logs; the caller decides whether to stop.
     */
    fun notifyThatMethodExecutionWasCanceled(method: String) {
        Logger.error("The $method method's execution was cancelled")
    }

    fun validateCustomEvent(eventName: String, params: Map<String, Any>): CustomEventData? {
        val name = validateName("customEvent", "The event name", eventName) ?: return null
        val valid = params.filter { (key, value) ->
            val validValue = value is String || value is Number || value is Boolean
            // The key is checked and logged as well, even when the value already failed.
            if (!validValue) Logger.error("customEvent: the parameter '$key' must be a String, a number or a Boolean")
            validateName("customEvent", "The parameter name", key, 32) != null && validValue
        }
        // Logs when more than 20 pass. The map's order decides which 20 remain.
        if (valid.size > MAX_PARAMS) Logger.error("customEvent: only the first $MAX_PARAMS parameters are kept")
        // filter kept the raw keys, so they are trimmed here. Two keys that trim to the same text
        // become one entry, and the later one wins.
        return CustomEventData(name, valid.entries.take(MAX_PARAMS).associate { it.key.trim() to it.value })
    }

    fun validateCurrencyAccrual(currencyName: String, amount: Long, source: String): CurrencyAccrualData? {
        val name = validateName("currencyAccrual", "The currency name", currencyName, 24) ?: return null
        val validSource = validateName("currencyAccrual", "The source", source, 24) ?: return null
        // The amount must be from 1 to Int.MAX_VALUE even though it is a Long; e.g. 0 and
        // 3000000000 both give null.
        if (!Validator.inInterval("currencyAccrual", "The amount", amount, 1, Int.MAX_VALUE.toLong())) return null
        return CurrencyAccrualData(name, validSource)
    }

    fun validateCurrencyPayment(method: String, productId: String, price: Double, currency: String, receipt: String?): PaymentData? {
        val product = validateName(method, "The product id", productId) ?: return null
        // NaN and infinities are refused up front. 0.0 and 1e9 are both allowed.
        if (!price.isFinite() || !Validator.inInterval(method, "The price", price, 0.0, 1e9)) return null
        // Exactly three ASCII letters after trimming: " usd " becomes "USD", and "US1" fails.
        if (!currency.trim().matches(Regex("[A-Za-z]{3}"))) {
            Logger.error("In the $method method: '$currency' is not a currency code")
            return null
        }
        return PaymentData(product, price, currency.trim().uppercase(), receipt)
    }

    fun validateVirtualCurrencyPayment(purchaseId: String, purchaseType: String, sum: Long, resources: CurrentBalanceEvent): VirtualPaymentData? {
        val id = validateName("virtualCurrencyPayment", "The purchase id", purchaseId, 32) ?: return null
        val type = validateName("virtualCurrencyPayment", "The purchase type", purchaseType, 96) ?: return null
        if (!Validator.inInterval("virtualCurrencyPayment", "The sum", sum, 1, Int.MAX_VALUE.toLong())) return null
        // The resources may come back empty without failing the call, unlike in
        // validateCurrentBalance.
        return VirtualPaymentData(id, type, boundResources("virtualCurrencyPayment", resources))
    }

    fun validateCurrentBalance(balance: CurrentBalanceEvent): CurrentBalanceEvent? {
        val bounded = boundResources("currentBalance", balance)
        // Fails when the input was empty or every entry was dropped.
        if (bounded.balance.isEmpty()) {
            Logger.error("In the currentBalance method: there is no valid balance to send")
            return null
        }
        return bounded
    }

    fun validateStartProgressionEvent(eventName: String, params: DTDStartProgressionEventParameters): DTDStartProgressionEventParameters? =
        validateName("startProgressionEvent", "The event name", eventName)?.let { params }

    fun validateFinishProgressionEvent(eventName: String, params: DTDFinishProgressionEventParameters): FinishProgressionData? {
        val name = validateName("finishProgressionEvent", "The event name", eventName) ?: return null
        // A negative duration fails, while 0 is allowed.
        if (!Validator.inInterval("finishProgressionEvent", "The duration", params.duration, 0, Long.MAX_VALUE)) return null
        // Spent and earned are filtered like balances, but an empty result does not fail the call.
        return FinishProgressionData(name, params.copy(
            spent = boundResources("finishProgressionEvent", CurrentBalanceEvent(params.spent)).balance,
            earned = boundResources("finishProgressionEvent", CurrentBalanceEvent(params.earned)).balance))
    }

    fun validateTutorial(step: Int): Int? =
        step.takeIf { Validator.inInterval("tutorial", "The step", step, 0, Int.MAX_VALUE - 1) }

    fun validateLevelUp(level: Int, balance: CurrentBalanceEvent): CurrentBalanceEvent? {
        // A level of 0 or less fails, so levelUp(0) gives null and levelUp(2) goes on to the
        // resources.
        if (!Validator.inInterval("levelUp", "The level", level, 1, Int.MAX_VALUE - 1)) return null
        return boundResources("levelUp", balance)
    }

    fun validateReferrer(referrers: Map<DTDReferralProperty, String>): Map<DTDReferralProperty, String>? =
        referrers.mapNotNull { (key, value) -> validateName("referrer", "The $key value", value, 256)?.let { key to it } }
            .toMap().takeIf { it.isNotEmpty() }

    /**
     * Shared by every call that takes a user id.
     */
    fun validateUserId(method: String, userId: String): String? = validateName(method, "The user id", userId, 64)

    fun validateReplaceUserId(method: String, prevUserName: String, userName: String): ReplaceUserIdData? {
        val prev = validateUserId(method, prevUserName) ?: return null
        val next = validateUserId(method, userName) ?: return null
        // If either id fails the call is aborted. The previous id is checked first, so when both
        // are bad only its error is logged.
        return ReplaceUserIdData(prev, next)
    }

    fun validateSocialNetworkConnect(network: DTDSocialNetwork): DTDSocialNetwork? =
        validateName("socialNetworkConnect", "The network name", network.value, 24)?.let { DTDSocialNetwork(it) }

    fun validateSocialNetworkPost(network: DTDSocialNetwork, reason: String): SocialNetworkPostData? {
        val validNetwork = validateName("socialNetworkPost", "The network name", network.value, 24) ?: return null
        val validReason = validateName("socialNetworkPost", "The reason", reason, 32) ?: return null
        return SocialNetworkPostData(DTDSocialNetwork(validNetwork), validReason)
    }

    fun validateSubscriptionHistory(subscriptionIds: List<String>): List<JSONObject>? =
        subscriptionIds.mapNotNull { validateName("subscriptionHistory", "The subscription id", it) }
            .map { JSONObject().put("productId", it) }.takeIf { it.isNotEmpty() }

    fun validateAdImpression(adNetwork: String, revenue: Double, placement: String, adSource: String): ValidateAdImpressionData? {
        val network = validateName("adImpression", "The network", adNetwork) ?: return null
        val validPlacement = validateName("adImpression", "The placement", placement) ?: return null
        val source = validateName("adImpression", "The source", adSource) ?: return null
        // Revenue follows the same rules as price and is checked after the three names.
        if (!revenue.isFinite() || !Validator.inInterval("adImpression", "The revenue", revenue, 0.0, 1e9)) return null
        return ValidateAdImpressionData(network, revenue, validPlacement, source)
    }
}
