package platform

import com.fenrotor.client.MainApplication
import java.io.File

/**
 * The engine's persistent storage on the device: the "assets" folder in the app's files, made on
 * first use.
 */
class AssetStorage private constructor() {

    fun getAssetPath(): String {
        val dir = File(MainApplication.getAppContext().filesDir, "assets")
        dir.mkdirs()
        return dir.absolutePath
    }

    companion object {
        private val instance = AssetStorage()

        @JvmStatic
        fun getInstance(): AssetStorage = instance
    }
}
