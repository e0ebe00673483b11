/*
 * Checks the validation rules directly, without starting the SDK: each validate call returns the
 * cleaned event or value, or null when the input is rejected. Names and keys are trimmed, zero,
 * negative or NaN numbers rejected where a test expects it, and bad entries dropped from maps and
 * lists while the rest passes. Validator.excluded is global state that one test sets and then
 * empties again.
 */
package com.eltenix.analytics

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.CurrentBalanceEvent
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.modues.analytics.SessionIdComparator
import com.eltenix.analytics.internal.modues.people.ReservedKey
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules as Rules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidationTest {
    @Test
    fun namesAreTrimmedAndEmptyOrOverlongOnesRejected() {
        // Surrounding spaces are trimmed before the name is checked.
        assertEquals("open", Rules.validateCustomEvent(" open ", emptyMap())?.name)
        assertNull(Rules.validateCustomEvent("", emptyMap()))
        // A name of 73 characters is rejected.
        assertNull(Rules.validateCustomEvent("x".repeat(73), emptyMap()))
        assertEquals("bob", Rules.validateUserId("SetUserId", " bob"))
        // An empty replacement id rejects the whole call.
        assertNull(Rules.validateReplaceUserId("replaceUserId", "bob", ""))
        assertNull(Rules.validateSocialNetworkPost(DTDSocialNetwork("vk"), " "))
        assertNull(Rules.validateSubscriptionHistory(listOf(" ")))
        assertNull(Rules.validateReferrer(mapOf(DTDReferralProperty.Source to "")))
    }

    @Test
    fun customEventParametersKeepOnlyValidOnes() {
        // The empty key and the list value are each dropped, leaving only the valid pair; the
        // event itself still passes.
        val params = Rules.validateCustomEvent("open", mapOf("ok" to 1, "" to 2, "list" to listOf(1)))!!.params
        assertEquals(mapOf("ok" to 1), params)
    }

    @Test
    fun amountsPricesAndLevelsOutOfRangeAreRejected() {
        assertEquals("quest", Rules.validateCurrencyAccrual("gold", 1, "quest")?.source)
        assertNull(Rules.validateCurrencyAccrual("gold", 0, "quest"))
        // A lowercase currency code comes back uppercased.
        assertEquals("USD", Rules.validateCurrencyPayment("p", "pack", 0.99, "usd", null)?.currency)
        assertNull(Rules.validateCurrencyPayment("p", "pack", -1.0, "USD", null))
        // A currency string such as dollars is rejected outright.
        assertNull(Rules.validateCurrencyPayment("p", "pack", 1.0, "dollars", null))
        assertNull(Rules.validateVirtualCurrencyPayment("id", "type", 0, CurrentBalanceEvent(emptyMap())))
        assertNull(Rules.validateLevelUp(0, CurrentBalanceEvent(emptyMap())))
        assertNull(Rules.validateTutorial(-1))
        // A NaN revenue is rejected.
        assertNull(Rules.validateAdImpression("net", Double.NaN, "banner", "house"))
        assertNull(Rules.validateFinishProgressionEvent("run", DTDFinishProgressionEventParameters(true, -1)))
        assertFalse(Validator.inInterval("m", "level", 0, 1, 10))
    }

    @Test
    fun balancesDropBadResourcesAndAnEmptyBalanceIsRejected() {
        val balance = CurrentBalanceEvent(mapOf("gold" to 5L, "" to 1L, "debt" to -1L))
        // The empty resource name and the negative amount are dropped, leaving only gold.
        assertEquals(mapOf("gold" to 5L), Rules.validateCurrentBalance(balance)?.balance)
        // When no resource survives, the whole balance is rejected.
        assertNull(Rules.validateCurrentBalance(CurrentBalanceEvent(mapOf("debt" to -1L))))
    }

    @Test
    fun exclusionsCoverAWholeCodeOrTheListedValues() {
        // "ce" lists the excluded values, while the empty list for "tr" excludes every value of
        // that code; the map is emptied again at the end so other tests see no exclusions.
        Validator.excluded = mapOf("ce" to listOf("secret"), "tr" to emptyList())
        assertTrue(Validator.isExcluded("ce", "secret"))
        assertFalse(Validator.isExcluded("ce", "open"))
        assertTrue(Validator.isExcluded("tr", 3))
        // A code absent from the map excludes nothing, even for a null value.
        assertFalse(Validator.isExcluded("lu", null))
        Validator.excluded = emptyMap()
    }

    @Test
    fun peopleKeysAndValueTypesAreChecked() {
        assertEquals("score", PeopleValidatorRules.validateSet("set", "score ", PeopleParameter(1))?.key)
        assertNull(PeopleValidatorRules.validateSet("set", "", PeopleParameter(1)))
        // A list is not accepted as a people value.
        assertNull(PeopleValidatorRules.validateSet("set", "tags", PeopleParameter(listOf(1))))
        assertTrue(PeopleValidatorRules.validateReservedValueType(ReservedKey.AGE, PeopleParameter(30)))
        // The reserved AGE key needs a number; the same digits as a String fail.
        assertFalse(PeopleValidatorRules.validateReservedValueType(ReservedKey.AGE, PeopleParameter("30")))
        // Blank keys are dropped from the list instead of the whole list being rejected.
        assertEquals(listOf("a"), PeopleValidatorRules.validateUnset("unset", listOf("a", " ")))
    }

    @Test
    fun usersAreOrderedByTheirSessionIdWithNoneLast() {
        val users = listOf(User("none"), User("new").apply { sessionId = 9 }, User("old").apply { sessionId = 1 })
        // Sorted by ascending session id, with the user that has none placed after all others.
        assertEquals(listOf("old", "new", "none"), users.sortedWith(SessionIdComparator()).map { it.userId })
    }
}
