/*
 * Clears the user through the manager's service; with no service set, logs an error instead.
 */
package com.eltenix.analytics.internal.modues.people

internal class ClearUserAction(
    private val manager: PeopleManager,
) : () -> Unit {
    private val methodName = "clearUser"

    override fun invoke() {
        if (!PeopleManager.checkInitialized(manager, methodName)) return
        manager.service?.clearUser()
    }
}
