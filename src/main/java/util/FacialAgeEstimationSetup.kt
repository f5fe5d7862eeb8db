/*
 * isEnabled reads the FacialAgeEstimationEnabled feature flag, which is false when unset. setup
 * logs under the caller's tag, registers the module with its download config, and only then
 * requests the download of that same module name.
 */
package util

import app.flags.FeatureFlags
import dynamicmodules.ModuleDownloadConfig
import dynamicmodules.WebRtcSdk
import logging.Logger

/**
 * Facial age estimation runs on the WebRTC SDK module; setup registers that module and asks for
 * its download, so the module is there when the age check opens the camera.
 */
object FacialAgeEstimationSetup {
    private const val MODULE = "webrtcsdk"

    @JvmStatic
    fun isEnabled(): Boolean = FeatureFlags.get().getBoolean("FacialAgeEstimationEnabled", false)

    @JvmStatic
    fun setup(sdk: WebRtcSdk, tag: String) {
        Logger.i(tag, "Setting up facial age estimation: requesting the $MODULE module.")
        sdk.registerModules(mapOf(MODULE to ModuleDownloadConfig(3, 2000L)))
        sdk.requestDownload(MODULE)
    }
}
