package com.eltenix.analytics.internal.modues.observers

/** Forwards a non-zero ElteNix ID to the listener if present. */
internal class EltenixIdForwarder(
    private val notifier: IdentifiersNotifier,
) : (Long?) -> Unit {
    override fun invoke(id: Long?) {
        // Null and zero both count as no ID, so the listener hears neither.
        if (id != null && id != 0L) {
            notifier.listener?.didReceiveEltenixId(id)
        }
    }
}
