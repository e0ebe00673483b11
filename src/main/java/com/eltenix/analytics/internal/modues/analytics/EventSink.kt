/*
 * Declares the backend contract that the task classes call once the facade has a backend: event
 * senders that take already-validated data, level, user and tracking accessors, and lifecycle
 * hooks. Getters answer through callbacks, which the tasks pass straight through.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.domain.events.CurrentBalanceEvent
import com.eltenix.analytics.internal.domain.events.correncyPayment.CurrencyPaymentType
import com.eltenix.analytics.internal.validator.PaymentData
import com.eltenix.analytics.internal.validator.SocialNetworkPostData
import com.eltenix.analytics.internal.validator.ValidateAdImpressionData

import org.json.JSONObject

internal interface EventSink {
    fun sendCurrentBalance(event: CurrentBalanceEvent)
    /**
     * Takes the amount as Long; the accrual task widens its Int amount before calling.
     */
    fun sendCurrencyAccrual(name: String, amount: Long, source: String, accrualType: DTDAccrualType)
    /**
     * One method serves both payment kinds, and type tells them apart.
     */
    fun sendCurrencyPayment(paymentData: PaymentData, type: CurrencyPaymentType)
    fun sendStartProgression(eventName: String, params: DTDStartProgressionEventParameters)
    fun sendFinishProgression(eventName: String, params: DTDFinishProgressionEventParameters)
    fun sendCustomEvent(eventName: String, params: Map<String, Any>)
    fun sendTutorial(step: Int)
    fun sendSubscriptionHistory(subscriptionData: List<JSONObject>)
    fun sendSocialNetworkPost(event: SocialNetworkPostData)
    /**
     * Carries a CurrentBalanceEvent alongside the level, as virtualCurrencyPayment does.
     */
    fun levelUp(level: Int, event: CurrentBalanceEvent)
    fun replaceUserId(prevUserName: String, userName: String)
    fun virtualCurrencyPayment(purchaseId: String, purchaseType: String, sum: Long, event: CurrentBalanceEvent)
    fun sendAdImpression(eventData: ValidateAdImpressionData)
    fun sendReferralProperties(properties: Map<DTDReferralProperty, String>)
    fun setCurrentLevel(level: Int)
    /**
     * Returns the level directly, while getCurrentLevel below delivers it through a callback,
     * which is the form GetCurrentLevelTask uses.
     */
    fun currentLevelValue(): Int
    fun getCurrentLevel(callback: (Int) -> Unit)
    fun setUserId(userId: String)
    /**
     * This callback accepts null, while the device and account id callbacks take non-null strings;
     * the matching tasks pass an empty string when no backend exists.
     */
    fun getUserId(callback: (String?) -> Unit)
    fun getDeviceId(callback: (String) -> Unit)
    fun getTrackingAvailability(callback: (Boolean) -> Unit)
    fun setTrackingEnabled(enabled: Boolean)
    fun getObfuscatedAccountId(callback: (String) -> Unit)
    fun isRestoreTransactionHistoryRequired(callback: (Boolean) -> Unit)
    fun getSdkVersion(callback: (String) -> Unit)
    fun sendBufferedEvents()
    fun startActivity()
    fun stopActivity()
    fun socialNetworkConnect(network: DTDSocialNetwork)
}
