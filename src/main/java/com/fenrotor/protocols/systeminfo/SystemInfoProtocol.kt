/*
 * Keeps native code told of each named permission's grant state, and asks the system for
 * permissions and push on its behalf. setPermissionState and clearPermissionState keep a map of
 * the last states and call native code only when a state changes. Every name passed to
 * requestPermissions is remembered, so refreshPermissions can read those grants again later.
 * Requests and the notification check need an activity, held weakly through attachActivity so a
 * finished activity can still be collected. With no activity attached, they log or simply skip
 * that step.
 */
package com.fenrotor.protocols.systeminfo

import android.app.Activity
import android.content.Context
import androidx.core.app.ActivityCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import logging.Logger
import permissions.PermissionType

/**
 * The system facts the engine asks for: the state of each permission it knows by name, set and
 * cleared by the game activity, and the permission requests and push registration it asks the
 * system for, through the activity attached while resumed. A state goes to the engine when it
 * changes.
 */
class SystemInfoProtocol {
    /**
     * Last state sent to the engine for each permission name. A missing name means nothing was
     * sent yet, or the state was cleared.
     */
    private val states = ConcurrentHashMap<String, Boolean>()
    /**
     * Every name passed to requestPermissions, recorded before any check. A request that could not
     * be made is therefore still refreshed later.
     */
    private val requested = ConcurrentHashMap.newKeySet<String>()

    /**
     * Volatile, so the request paths read the most recent attach.
     */
    @Volatile
    private var activity: WeakReference<Activity>? = null

    fun attachActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    /** Asks the user for the Android permissions behind the named ones. */
    fun requestPermissions(names: Array<String>) {
        requested += names
        // Unknown names are dropped, and one name may expand to several Android permissions. For
        // example, two known names that each map to one permission give a two-element array.
        val permissions = names.mapNotNull(PermissionType::of).flatMap { it.androidPermissions().asList() }
        val current = activity?.get()
        // With no live activity the request cannot be shown. The names stay in requested, so a
        // later refreshPermissions still reports a grant made some other way.
        if (current == null || permissions.isEmpty()) {
            Logger.w(TAG, "requestPermissions: nothing to ask for ${names.joinToString()}")
            return
        }
        // The system passes REQUEST_CODE back with the user's answer to the activity's result
        // callback.
        ActivityCompat.requestPermissions(current, permissions.toTypedArray(), REQUEST_CODE)
    }

    /** Reads again the grant of each permission asked for; the answer may have come meanwhile. */
    fun refreshPermissions() {
        val current = activity?.get() ?: return
        // Names with no known PermissionType are skipped. A grant reaches the engine only when it
        // differs from the one last sent.
        requested.forEach { name ->
            PermissionType.of(name)?.let { setPermissionState(name, it.isGranted(current)) }
        }
    }

    fun setPermissionState(name: String, granted: Boolean) {
        // put returns the previous value, or null the first time. So the first report of a name
        // always reaches native code, and a repeat of the same state does not.
        if (states.put(name, granted) != granted) {
            nativeSetPermissionState(name, granted)
        }
    }

    fun clearPermissionState(name: String) {
        // Only a name that had a state is cleared natively, so clearing twice sends one call.
        if (states.remove(name) != null) {
            nativeClearPermissionState(name)
        }
    }

    /**
     * Registers for push: asks for the notification permission where the system needs it, and
     * turns on Firebase Messaging's automatic token, which reaches the app's messaging service.
     */
    fun registerForPush(context: Context) {
        val current = activity?.get()
        // The notification permission is asked for only with a live activity and only when not yet
        // granted. The Firebase step below runs either way.
        if (current != null && !PermissionType.POST_NOTIFICATIONS.isGranted(current)) {
            requestPermissions(arrayOf(PermissionType.POST_NOTIFICATIONS.name))
        }
        // Only the default Firebase app is used. If it was never initialized, no app matches and
        // registration stops with a warning.
        val messaging = FirebaseApp.getApps(context)
            .firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
            ?.get(FirebaseMessaging::class.java)
        if (messaging == null) {
            Logger.w(TAG, "registerForPush: Firebase Messaging is not set up.")
            return
        }
        messaging.isAutoInitEnabled = true
        Logger.i(TAG, "registerForPush: push token enabled.")
    }

    private companion object {
        const val TAG = "SystemInfoProtocol"
        const val REQUEST_CODE = 20125

        @JvmStatic
        external fun nativeSetPermissionState(name: String, granted: Boolean)

        @JvmStatic
        external fun nativeClearPermissionState(name: String)
    }
}
