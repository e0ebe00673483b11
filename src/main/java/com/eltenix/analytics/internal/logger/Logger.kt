/*
 * Writes debug, info and error lines to logcat under one fixed tag; error attaches the throwable's
 * stack trace when one is given.
 */
package com.eltenix.analytics.internal.logger

import android.util.Log

internal object Logger {
    private const val TAG = "Eltenix"

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun error(msg: String, throwable: Throwable? = null) {
        Log.e(TAG, msg, throwable)
    }
}
