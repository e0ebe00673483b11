/*
 * Keeps the last ElteNix ID in a volatile field. ready stays false until the first ID arrives, and
 * listener changes schedule a notify only after that.
 */
package com.eltenix.analytics.internal.modues.observers

/**
 * Joins the notifier to the server's ElteNix ID: once the ID has arrived, the notifier's callback
 * hands it to the listener on the main thread, again whenever a listener is attached.
 */
internal class IdentifiersTracker(private val notifier: IdentifiersNotifier) {
    @Volatile
    private var eltenixId: Long? = null

    init {
        notifier.tracker = this
        notifier.ready = false
        // The lambda reads eltenixId each time it runs, so it forwards the latest ID.
        notifier.registerCallback { EltenixIdForwarder(notifier)(eltenixId) }
    }

    fun onEltenixIdReceived(id: Long) {
        eltenixId = id
        notifier.ready = true
        notifier.scheduleNotify()
    }

    fun notifyChanged() {
        if (notifier.ready) notifier.scheduleNotify()
    }
}
