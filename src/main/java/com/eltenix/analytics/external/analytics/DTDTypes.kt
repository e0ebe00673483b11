/*
 * Public value types taken by the SDK's calls: accrual and referral enums, event parameter
 * holders, a social network name wrapper and the identifiers callback.
 */
package com.eltenix.analytics.external.analytics

enum class DTDAccrualType { Earned, Bought }

enum class DTDReferralProperty { Source, Medium, Campaign, Content, Term }

class DTDCustomEventParameters(val params: Map<String, Any> = emptyMap())

data class DTDStartProgressionEventParameters(val difficulty: Int? = null, val source: String? = null) {
    /**
     * copy is shallow, which is harmless here because both fields are immutable.
     */
    fun clone() = copy()
}

data class DTDFinishProgressionEventParameters(
    val successfulCompletion: Boolean,
    val duration: Long,
    val spent: Map<String, Long> = emptyMap(),
    val earned: Map<String, Long> = emptyMap(),
) {
    /**
     * copy is shallow, so the clone shares the spent and earned maps with the original.
     */
    fun clone() = copy()
}

class DTDSocialNetwork(val value: String) {
    override fun toString() = value
}

fun interface DTDIdentifiersListener {
    fun didReceiveEltenixId(id: Long)
}
