package com.fenrotor.client.startup

/**
 * Whether this process's launch is still pending: from the start of the process until the launch
 * is flushed to the engine (StartupHelper.flushPendingLaunch, once a game or the home page is up).
 */
object LaunchState {
    @Volatile
    private var pending = true

    @JvmStatic
    fun isLaunchPending(): Boolean = pending

    @JvmStatic
    fun onLaunchFlushed() {
        pending = false
    }
}
