/*
 * Holds the parts of the analytics module's state that its other parts read through the module:
 * the stored device data, the server config, users, the history mark, session flags, timers, the
 * event buffer and the sender. Events enter EventBuffer.addEvent, which stamps the current user
 * and session ids. It holds events in pending until a session id exists, and it sends early once
 * the config's eventsCount is reached. Sender posts the buffered list in one envelope keyed by the
 * device id and then clears the buffer. Timers decides whether to schedule only when it is reset,
 * so a change to activity or tracking takes effect at the next reset.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.content.Context
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.SessionFlashEvent
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Kept across starts: the device id and whether the install referrer was sent. */
internal class Storage(context: Context) {
    /**
     * MODE_PRIVATE limits these preferences to this app.
     */
    private val prefs = context.getSharedPreferences("eltenix", Context.MODE_PRIVATE)
    /**
     * Read once at construction. On the first start a random UUID is written with apply(), so
     * later starts and later Storage instances read the same id.
     */
    val deviceId: String = prefs.getString("deviceId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }

    /**
     * False until setRefererSent(true) has been stored, which includes every fresh install.
     */
    fun isRefererSent() = prefs.getBoolean("refererSent", false)

    fun setRefererSent(sent: Boolean) = prefs.edit().putBoolean("refererSent", sent).apply()
}

/** The server's last config, and whether the app lets the SDK track. */
internal class ModuleConfig(private val module: AnalyticsModule) {
    /**
     * A default ConfigEntry until applyConfig stores the server's. The timers, the buffer and
     * Users read periods and limits from it.
     */
    var entry = ConfigEntry()
        private set
    /**
     * This is the only value getTrackingAvailable reports. Changing it does not cancel timers that
     * are already scheduled.
     */
    var trackingEnabled = true

    fun applyConfig(config: ConfigEntry) {
        entry = config
        // Validator.excluded is global, so the most recently applied config decides exclusions for
        // every event code.
        Validator.excluded = config.excluded
    }

    /**
     * E.g. 3 users with userLimit 2 gives true, and 2 users give false.
     */
    fun checkIfNeedRemoveUsersData(config: ConfigEntry) = module.users.all.size > config.userLimit

    fun getTrackingAvailable() = trackingEnabled
}

/** The restore-transaction-history mark: set again whenever the server's history version changes. */
internal class History(private val module: AnalyticsModule) {
    /**
     * 0 until the first reset, so a config with any other history version asks for a reset.
     */
    private var version = 0L
    var restoreRequired = false

    fun isHistoryNeedReset(config: ConfigEntry) = config.historyVersion != version

    fun resetHistoryMark() {
        // Takes the version from the config that is already applied, so applyConfig must run first
        // for the mark to match the config that isHistoryNeedReset checked.
        version = module.config.entry.historyVersion
        restoreRequired = true
    }
}

/**
 * Keeps the current user and every user seen, starting with User(null). Example for
 * getInactiveUsers: with 4 users and userLimit 2 it takes the first 2 of the 3 non-current users
 * in SessionIdComparator order, and with 2 or fewer users it takes none.
 */
internal class Users(private val module: AnalyticsModule) {
    var current = User(null)
    val all = mutableListOf(current)

    /** The users with the oldest sessions beyond the config's user limit, never the current one. */
    fun getInactiveUsers() = all.filter { it !== current }.sortedWith(SessionIdComparator())
        .take((all.size - module.config.entry.userLimit).coerceAtLeast(0))
}

/**
 * A null sessionId makes EventBuffer hold events back. The active flag decides whether Timers
 * schedules anything.
 */
internal class SessionActivity {
    var sessionId: Long? = null
    var active = false
    var lastBackgroundTime: Long? = null

    fun isActive() = active

    /**
     * Stores the wall-clock milliseconds at the time of the call.
     */
    fun updateLastBackgroundTime() {
        lastBackgroundTime = System.currentTimeMillis()
    }
}

/** The send, alive and accrual timers; they run only while the app is active and tracked. */
internal class Timers(private val module: AnalyticsModule) {
    /**
     * One daemon thread runs all three timers, so a slow task delays the others, and the thread
     * never keeps the process alive.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "eltenix-timers").apply { isDaemon = true } }
    private var request: ScheduledFuture<*>? = null
    private var alive: ScheduledFuture<*>? = null
    private var accrual: ScheduledFuture<*>? = null

    fun resetTimers() {
        resetRequestTimer()
        resetAliveTimer()
        // CurrencyAccrualDispatcher(module) is passed directly as the task.
        accrual = restart(accrual, module.config.entry.accrualPeriod, CurrencyAccrualDispatcher(module))
    }

    fun resetRequestTimer() {
        // The timer only posts to QueueManager, so the send runs on the incoming thread in order
        // with other SDK work.
        request = restart(request, module.config.entry.sendPeriod) { QueueManager.runIncoming(SendBufferedEventsAction(module)) }
    }

    fun resetAliveTimer() {
        alive = restart(alive, module.config.entry.alivePeriod) { QueueManager.runIncoming(SessionFlashEventTask(module)) }
    }

    private fun restart(timer: ScheduledFuture<*>?, period: Long, task: () -> Unit): ScheduledFuture<*>? {
        // cancel(false) lets a run that has already started finish, and the old future is dropped
        // either way.
        timer?.cancel(false)
        // Returning null leaves this timer stopped until the next reset.
        if (!module.activity.isActive() || !module.config.getTrackingAvailable()) return null
        // The first run comes after one full period and then every period ms; e.g. sendPeriod 100
        // fires at 100, 200 and 300 ms. A period of 0 or less makes scheduleAtFixedRate throw.
        return scheduler.scheduleAtFixedRate({ task() }, period, period, TimeUnit.MILLISECONDS)
    }
}

/**
 * Buffers the events of the current session; those made before a session wait for its start.
 * Nothing is kept while tracking is off.
 */
internal class EventBuffer(private val module: AnalyticsModule) {
    /**
     * Holds events in arrival order. Sender posts a copy and then clears it.
     */
    val buffered = mutableListOf<EventObject>()
    /**
     * Events added while there is no session id. processPending replays them, which stamps the
     * user id again.
     */
    private val pending = mutableListOf<EventObject>()

    /** Told of each event that is buffered. */
    var onEvent: (EventObject) -> Unit = {}

    fun addEvent(event: EventObject) {
        // Returning before any stamping means events made while tracking is off are dropped, not
        // queued.
        if (!module.config.getTrackingAvailable()) return
        event.userId = module.users.current.userId
        val sessionId = module.sessionInfo.sessionId
        if (sessionId == null) {
            pending.add(event)
            return
        }
        event.sessionId = sessionId
        buffered.add(event)
        onEvent(event)
        // The send fires when the count is reached; e.g. with eventsCount 2 the second event
        // triggers it.
        if (buffered.size >= module.config.entry.eventsCount) SendEventsWhenEnoughAction(module)()
    }

    fun processPending() {
        // Copies and clears first, because addEvent appends to pending again while the session id
        // is still null and would otherwise change the list being iterated.
        val waiting = pending.toList()
        pending.clear()
        waiting.forEach(::addEvent)
    }
}

internal class Sender(private val module: AnalyticsModule) {
    /**
     * Every post carries the device id at the top level.
     */
    fun envelope(): JSONObject = JSONObject().put("deviceId", module.storage.deviceId)

    fun sendBufferedEvents() {
        // An empty buffer returns early, so no empty post is made.
        if (module.events.buffered.isEmpty()) return
        send(module.events.buffered.toList())
        module.events.buffered.clear()
    }

    fun sendFlashEvent(event: SessionFlashEvent) {
        // Flash events skip the buffer and the tracking check. Their session id may be null.
        event.sessionId = module.sessionInfo.sessionId
        event.userId = module.users.current.userId
        send(listOf(event))
    }

    /** After each delivery the send and alive timers start their period again. */
    private fun send(events: List<EventObject>) {
        // Each event is turned into JSON with toJson and put in an "events" array inside the
        // envelope. The lambda runs when the network calls back.
        module.network.post("/events", envelope().put("events", JSONArray(events.map { it.toJson() }))) {
            ResetTimersDispatcher(module)()
        }
    }
}
