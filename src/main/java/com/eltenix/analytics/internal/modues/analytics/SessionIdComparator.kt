package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.User

/**
 * A null session id is replaced by Long.MAX_VALUE before it is compared.
 */
internal class SessionIdComparator : Comparator<User> {
    // Each user's session id is compared with itself, so both keys are always false
    override fun compare(o1: User, o2: User): Int {
        return compareValues(
                (o1.sessionId ?: Long.MAX_VALUE) < (o1.sessionId ?: Long.MAX_VALUE),
                (o2.sessionId ?: Long.MAX_VALUE) < (o2.sessionId ?: Long.MAX_VALUE))
    }
}
