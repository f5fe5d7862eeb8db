package dynamicmodules

import app.flags.FeatureFlags

/** The flags of the WebRTC SDK module. */
object WebRtcSdkFlags {
    /** Whether the module is downloaded at once when the game activity is created. */
    @JvmStatic
    fun isDownloadEnabled(): Boolean = FeatureFlags.get().getBoolean("WebRtcSdkDownloadEnabled", false)
}
