/* Stand-in for the WebRTC SDK's dynamic module host (on-demand module delivery), which cannot run
 * here: it keeps the registered modules' download configs, counts a requested module of those as
 * installed, and logs each call under the tag "WebRtcSdk". Nothing is downloaded. */
package dynamicmodules

import android.util.Log

object WebRtcSdk {
    private const val TAG = "WebRtcSdk"

    private val modules = mutableMapOf<String, ModuleDownloadConfig>()
    private val installed = mutableSetOf<String>()

    @Synchronized
    fun registerModules(configs: Map<String, ModuleDownloadConfig>) {
        modules.putAll(configs)
        Log.i(TAG, "registerModules ${configs.keys}")
    }

    @Synchronized
    fun requestDownload(name: String) {
        if (name !in modules) {
            Log.w(TAG, "requestDownload $name: not registered")
            return
        }
        installed += name
        Log.i(TAG, "requestDownload $name: installed")
    }
}
