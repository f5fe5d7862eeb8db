package platform

import android.content.res.Configuration
import android.view.InputDevice
import android.view.KeyEvent

/**
 * Which keys are the game's: gamepad buttons, and the keys of an attached hardware keyboard. The
 * activity consumes those so its own key handling skips them (the game takes them from the host's
 * input); system keys such as back and volume keep their usual handling.
 */
object InputManager {
    @Volatile
    private var hardwareKeyboard = false

    @JvmStatic
    fun init(configuration: Configuration) {
        update(configuration)
    }

    @JvmStatic
    fun onConfigurationChanged(configuration: Configuration) {
        update(configuration)
    }

    @JvmStatic
    fun onKeyDown(event: KeyEvent): Boolean = isGameKey(event)

    @JvmStatic
    fun onKeyUp(event: KeyEvent): Boolean = isGameKey(event)

    private fun update(configuration: Configuration) {
        hardwareKeyboard = configuration.keyboard != Configuration.KEYBOARD_NOKEYS &&
            configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
    }

    private fun isGameKey(event: KeyEvent): Boolean =
        !event.isSystem &&
            (KeyEvent.isGamepadButton(event.keyCode) || (hardwareKeyboard && event.isFromSource(InputDevice.SOURCE_KEYBOARD)))
}
