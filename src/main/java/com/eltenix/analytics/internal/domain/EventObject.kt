/*
 * toJson flattens data and adds the code, creation time, session and user; these keys overwrite
 * data keys of the same name. A null session or user leaves its key out, because org.json removes
 * keys set to null.
 */
package com.eltenix.analytics.internal.domain

import org.json.JSONObject

/**
 * An analytics event: its code, its values, and the session and user that it was made in.
 */
internal open class EventObject(val code: String, val data: Map<String, Any?> = emptyMap()) {
    val time = System.currentTimeMillis()
    var sessionId: Long? = null
    var userId: String? = null

    fun toJson(): JSONObject =
        JSONObject(data).put("code", code).put("time", time).put("sessionId", sessionId).put("userId", userId)
}
