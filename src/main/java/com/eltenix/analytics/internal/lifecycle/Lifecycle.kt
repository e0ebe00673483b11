/*
 * Counts started activities to report app-wide foreground and background to listeners. The
 * repository registers itself with the Application on construction. onActivityStarted fires
 * onEnterForeground only on the step from 0 to 1, and onActivityStopped fires onEnterBackground
 * only on the step from 1 to 0, so moving between activities fires nothing.
 */
package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal interface ILifecycle {
    fun onEnterBackground()
    fun onEnterForeground()
}

internal interface ILifecycleRepository {
    fun addLifeCycleListener(listener: ILifecycle)
}

/**
 * The app is in the foreground from its first started activity until its last one stops.
 */
internal class LifecycleRepository(application: Application) : ILifecycleRepository,
    Application.ActivityLifecycleCallbacks {
    /**
     * A listener added after an activity has started misses that foreground notice, because
     * nothing is replayed.
     */
    private val listeners = mutableListOf<ILifecycle>()
    /**
     * For example, A started (1), B started (2), A stopped (1): no callbacks fire.
     */
    private var started = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun addLifeCycleListener(listener: ILifecycle) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) listeners.forEach { it.onEnterForeground() }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) listeners.forEach { it.onEnterBackground() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
