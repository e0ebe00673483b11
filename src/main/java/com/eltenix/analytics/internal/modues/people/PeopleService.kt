/*
 * The backend contract that PeopleManager and its actions call to set, read, increment and unset
 * profile values or clear the user.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

interface PeopleService {
    fun setValue(key: String, value: PeopleParameter)
    fun getValue(key: String, completionHandler: (PeopleParameter?) -> Unit)
    fun increment(key: String, value: PeopleParameter)
    fun unset(keys: List<String>)
    fun clearUser()
}
