package permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** The permissions the engine asks for by name, with the Android permissions each stands for. */
enum class PermissionType {
    MEDIA_PICKER,
    POST_NOTIFICATIONS;

    fun androidPermissions(): Array<String> = when (this) {
        MEDIA_PICKER ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            } else {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        POST_NOTIFICATIONS ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                emptyArray()
            }
    }

    /** Granted when every Android permission it stands for is granted. */
    fun isGranted(context: Context): Boolean = androidPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        /** The type of a name, or null for a name the app does not know. */
        @JvmStatic
        fun of(name: String): PermissionType? = entries.firstOrNull { it.name == name }
    }
}
