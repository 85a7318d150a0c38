/*
 * Forwards a message and optional throwable to android.util.Log at debug, info, warning or error
 * level.
 */
package net.cybetec.devtools.data

import android.util.Log

/** App-wide diagnostic log over [android.util.Log], under one tag. */
object Diag {
    /**
     * Every level logs under this one tag, so a single logcat filter shows all app output.
     */
    private const val TAG = "CybetecDevTools"

    fun d(message: String, t: Throwable? = null) { Log.d(TAG, message, t) }
    fun i(message: String, t: Throwable? = null) { Log.i(TAG, message, t) }
    fun w(message: String, t: Throwable? = null) { Log.w(TAG, message, t) }
    fun e(message: String, t: Throwable? = null) { Log.e(TAG, message, t) }
}
