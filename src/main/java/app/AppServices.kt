/*
 * Holds one process-wide pair of handlers. PermissionHandler stores a grant flag per permission
 * name from request results, and ResumeHandler, sharing that same instance, re-reads each stored
 * permission from the system on every activity resume. Only permissions that have come through a
 * request result are tracked; isGranted is false for any other.
 */
package app

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's runtime permission states: each permission request's result is kept, and every
 * resume reads the kept ones again from the system (the user may change them in the settings).
 */
class AppServices private constructor() {

    class PermissionHandler internal constructor() {
        private val granted = ConcurrentHashMap<String, Boolean>()

        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            permissions.forEachIndexed { i, permission ->
                granted[permission] = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
            }
        }

        fun isGranted(permission: String): Boolean = granted[permission] == true

        internal fun refresh(context: Context) {
            // Only names already in the map are rechecked, so refresh never starts tracking a new
            // permission. ConcurrentHashMap lets the values be replaced while its keys are
            // iterated.
            for (permission in granted.keys) {
                granted[permission] = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    class ResumeHandler internal constructor(private val permissions: PermissionHandler) {
        fun onActivityResumed(activity: Activity) {
            permissions.refresh(activity)
        }
    }

    private val permissionHandler = PermissionHandler()
    private val resumeHandler = ResumeHandler(permissionHandler)

    fun getPermissionHandler(): PermissionHandler = permissionHandler

    fun getResumeHandler(): ResumeHandler = resumeHandler

    companion object {
        private val instance = AppServices()

        @JvmStatic
        fun getInstance() = instance
    }
}
