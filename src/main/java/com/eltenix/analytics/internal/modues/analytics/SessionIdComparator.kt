package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.User

/**
 * A null session id is replaced by Long.MAX_VALUE before it is compared.
 */
internal class SessionIdComparator : Comparator<User> {
    // Orders users by session id, the oldest session first
    override fun compare(o1: User, o2: User): Int {
        return compareValues(
                o1.sessionId ?: Long.MAX_VALUE,
                o2.sessionId ?: Long.MAX_VALUE)
    }
}
