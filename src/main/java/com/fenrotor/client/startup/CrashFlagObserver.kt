/*
 * Keeps a crash marker in shared preferences for the lifecycle it observes. onStart writes the
 * boolean key as true and onStop removes it, so a value still present at the next launch means the
 * previous run never reached onStop. MainGameActivity reads that value before registering this
 * observer on the process lifecycle. When the game-activity feature flag is on, onStop also runs
 * the activity's leave cleanup.
 */
package com.fenrotor.client.startup

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.device.PreferencesHelper
import app.flags.FeatureFlags

/**
 * We implement a lifecycle observer to store the crash flag in shared preferences.
 */
internal class CrashFlagObserver(
    private val context: Context,
    private val activity: MainGameActivity,
) : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        val sharedPreferences = PreferencesHelper.getKeyValues(context)
        val editor = sharedPreferences.edit()
        editor.putBoolean("ROBLOXCrash", true)
        // apply() queues the write asynchronously, so the start callback does not block on disk.
        editor.apply()
    }

    override fun onStop(owner: LifecycleOwner) {
        // Clear the crash flag.
        val sharedPreferences = PreferencesHelper.getKeyValues(context)
        val editor = sharedPreferences.edit()
        // Removing the key instead of writing false lets the next launch read the default false
        // through getBoolean.
        editor.remove("ROBLOXCrash")
        editor.apply()
        if (FeatureFlags.get().isGameActivityFeaturesEnabled()) {
            activity.cleanupOnLeave(context)
        }
    }
}
