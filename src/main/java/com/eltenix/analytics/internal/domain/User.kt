/*
 * Users are compared by identity, since equals is not overridden.
 */
package com.eltenix.analytics.internal.domain

/**
 * A user of the app; userId is null for the anonymous user.
 */
internal class User(var userId: String?) {
    var sessionId: Long? = null
    var level = 0
}
