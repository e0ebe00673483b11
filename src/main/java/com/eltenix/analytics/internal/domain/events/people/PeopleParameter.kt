package com.eltenix.analytics.internal.domain.events.people

/**
 * A user's value: a String, a number, a Boolean or a list of Strings.
 */
data class PeopleParameter(val value: Any)
