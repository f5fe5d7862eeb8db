package mediapicker

import com.fenrotor.client.MainApplication
import permissions.PermissionType

/** Whether the media picker may read the user's photos and videos. */
object MediaPermissionChecker {
    @JvmStatic
    fun hasPermission(): Boolean = PermissionType.MEDIA_PICKER.isGranted(MainApplication.getAppContext())
}
