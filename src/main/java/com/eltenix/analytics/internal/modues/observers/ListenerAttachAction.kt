package com.eltenix.analytics.internal.modues.observers

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

/** Attaches a listener and notifies the tracker, if there is one. */
internal class ListenerAttachAction(
    private val notifier: IdentifiersNotifier,
    private val listener: DTDIdentifiersListener,
) : () -> Unit {
    override fun invoke() {
        notifier.listener = listener
        // This runs after the assignment, and is skipped when no tracker is set.
        notifier.tracker?.notifyChanged()
    }
}
