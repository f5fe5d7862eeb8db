/*
 * Reports game controllers to native code as they come and go. initialize marks the manager ready
 * and reports every device already present. start registers it as the system InputManager's device
 * listener, and stop unregisters it. start does nothing while a manager is already held. The
 * connected set makes reporting idempotent: a device is announced once while connected, and its
 * removal is reported only if it had been announced.
 */
package controllers

import android.app.Activity
import android.hardware.input.InputManager
import android.view.InputDevice
import java.util.concurrent.ConcurrentHashMap

/**
 * Tells the engine which game controllers are connected: those present once it is initialized
 * (after the engine's flags are loaded), then each one connected or disconnected while the
 * activity is started.
 */
class ControllerManager private constructor() : InputManager.InputDeviceListener {
    /**
     * Ids announced to native code as connected. Only these get a disconnect call.
     */
    private val connected = ConcurrentHashMap.newKeySet<Int>()
    private var inputManager: InputManager? = null

    @Volatile
    private var initialized = false

    fun initialize() {
        initialized = true
        // Devices added before initialize were dropped by the initialized check, so they are
        // picked up here.
        InputDevice.getDeviceIds().forEach(::onInputDeviceAdded)
    }

    fun start(activity: Activity) {
        if (inputManager != null) {
            return
        }
        inputManager = activity.getSystemService(InputManager::class.java)?.also {
            // A null handler delivers callbacks on the calling thread's looper.
            it.registerInputDeviceListener(this, null)
        }
    }

    fun stop() {
        inputManager?.unregisterInputDeviceListener(this)
        inputManager = null
    }

    override fun onInputDeviceAdded(deviceId: Int) {
        val device = InputDevice.getDevice(deviceId) ?: return
        val sources = device.sources
        // A device counts if its sources contain all the gamepad bits or all the joystick bits.
        // For example, a keyboard-only device matches neither and is ignored.
        val isController = sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
            sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
        if (initialized && isController && connected.add(deviceId)) {
            nativeOnControllerConnected(deviceId, device.name, true)
        }
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        // Devices never announced, such as keyboards, are removed silently. An announced one is
        // reported with an empty name.
        if (connected.remove(deviceId)) {
            nativeOnControllerConnected(deviceId, "", false)
        }
    }

    override fun onInputDeviceChanged(deviceId: Int) {}

    companion object {
        private val INSTANCE = ControllerManager()

        @JvmStatic
        fun getInstance(): ControllerManager = INSTANCE

        @JvmStatic
        private external fun nativeOnControllerConnected(deviceId: Int, name: String, connected: Boolean)
    }
}
