/*
 * Requests the WebRTC SDK module download later, at most once per process, allowing up to 3
 * retries 2000 ms apart.
 */
package dynamicmodules

import logging.Logger

/**
 * Loads the modules whose download waits for the home page: the WebRTC SDK module, when it was
 * not downloaded at once at start. Once per process.
 */
object DeferredModuleLoader {
    private const val TAG = "DeferredModuleLoader"
    private const val WEBRTC_MODULE = "webrtcsdk"

    private var loaded = false

    @JvmStatic
    @Synchronized
    fun load() {
        if (loaded) {
            return
        }
        // Set before the flag check, so even the early return counts as loaded and later calls do
        // nothing.
        loaded = true
        if (WebRtcSdkFlags.isDownloadEnabled()) {
            // Already requested when the game activity was created.
            return
        }
        Logger.i(TAG, "Requesting deferred WebRTC SDK module download.")
        WebRtcSdk.registerModules(mapOf(WEBRTC_MODULE to ModuleDownloadConfig(3, 2000L)))
        WebRtcSdk.requestDownload(WEBRTC_MODULE)
    }
}
