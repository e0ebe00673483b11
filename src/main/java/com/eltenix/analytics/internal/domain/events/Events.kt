/*
 * Fixed-code events built on EventObject; each stores its one argument in data under a single key.
 */
package com.eltenix.analytics.internal.domain.events

import com.eltenix.analytics.internal.domain.EventObject

internal class CurrentBalanceEvent(val balance: Map<String, Long>) : EventObject("cb", mapOf("balance" to balance))

internal class SessionFlashEvent(sessionId: Long) : EventObject("al", mapOf("session" to sessionId))

internal class ReferrerEvent(referrer: String) : EventObject("rf", mapOf("referrer" to referrer))
