/*
 * init makes a new tracer for each created host activity, which get then returns. The tracer keeps
 * the activity's simple class name and the type from onCreate. For example, GAME with a restored
 * state gives "host_game_recreate", which is logged with the activity name and sent with the
 * current elapsed realtime.
 */
package tracing

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import com.fenrotor.universalapp.logging.LoggingProtocol
import logging.Logger

/**
 * Traces the steps of the activity that hosts the app: each step is logged and its time (elapsed
 * realtime) handed to the engine's logging as "host_<type>_<step>".
 */
class ActivityTracer private constructor(private val activityName: String) {

    /** The kind of activity that hosts the app. */
    enum class HostType { GAME }

    private var hostType: HostType? = null

    /** A restored state makes the step "recreate". */
    fun onCreate(type: HostType, savedInstanceState: Bundle?) {
        hostType = type
        trace(type, if (savedInstanceState == null) "create" else "recreate")
    }

    fun onPause(type: HostType) {
        trace(type, "pause")
    }

    /** The type given at create. */
    fun onStart() {
        // Before onCreate no type is known, so a start is not traced.
        hostType?.let { trace(it, "start") }
    }

    private fun trace(type: HostType, step: String) {
        val name = "host_${type.name.lowercase()}_$step"
        Logger.i(TAG, "$activityName: $name")
        LoggingProtocol.logTimestamp(name, SystemClock.elapsedRealtime())
    }

    companion object {
        private const val TAG = "ActivityTracer"

        /**
         * Volatile, so get on any thread sees the latest init.
         */
        @Volatile
        private var current: ActivityTracer? = null

        /** Starts the tracer of a newly created host activity; get() returns it from then on. */
        @JvmStatic
        fun init(activity: Activity) {
            // The new tracer has no type yet, so onStart traces nothing until its onCreate.
            current = ActivityTracer(activity.javaClass.simpleName)
        }

        @JvmStatic
        fun get(): ActivityTracer = current ?: error("ActivityTracer.init was not called")
    }
}
