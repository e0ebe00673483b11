package com.eltenix.analytics.internal.modues.observers

import android.os.Handler
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

/**
 * Holds the external [DTDIdentifiersListener] and a callback that is run
 * on the main thread once the identifiers are ready.
 */
internal class IdentifiersNotifier {
    var tracker: IdentifiersTracker? = null
    var listener: DTDIdentifiersListener? = null
    var callback: (() -> Unit)? = null
    var ready: Boolean = false

    /**
     * Registers a callback to be executed once the identifiers are ready.
     * If the identifiers are already available the callback is scheduled immediately.
     */
    fun registerCallback(callback: () -> Unit) {
        this.callback = callback
        if (ready) {
            // When ready is already true, the callback runs without waiting for another
            // scheduleNotify call.
            scheduleNotify()
        }
    }

    /** Schedules the callback (if any) on the main thread. */
    fun scheduleNotify() {
        // The callback field is read when the post runs, so the latest registration wins.
        Handler(Looper.getMainLooper()).post {
            callback?.invoke()
        }
    }
}
