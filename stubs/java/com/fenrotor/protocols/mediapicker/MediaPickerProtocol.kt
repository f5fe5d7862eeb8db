/* Stand-in for the media picking host (the system photo picker behind the engine's media picker
 * protocol), which cannot run here: it keeps the attached activity and the permission requester
 * it is given, and logs each call under the tag "MediaPickerProtocol". */
package com.fenrotor.protocols.mediapicker

import android.app.Activity
import android.util.Log

class MediaPickerProtocol private constructor() {
    private var activity: Activity? = null
    private var permissionRequester: (() -> Unit)? = null

    fun attach(activity: Activity) {
        this.activity = activity
        Log.i(TAG, "attach ${activity.javaClass.simpleName}")
    }

    fun setPermissionRequester(activity: Activity, requester: () -> Unit) {
        this.activity = activity
        permissionRequester = requester
        Log.i(TAG, "setPermissionRequester")
    }

    companion object {
        private const val TAG = "MediaPickerProtocol"
        private val INSTANCE = MediaPickerProtocol()

        @JvmStatic
        fun getInstance(): MediaPickerProtocol = INSTANCE
    }
}
