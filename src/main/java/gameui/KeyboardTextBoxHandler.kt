package gameui

import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.fenrotor.platform.util.DeviceUtils
import com.fenrotor.client.RbxKeyboard
import com.fenrotor.engine.jni.model.NativeTextBoxInfo

/**
 * Edits the engine's text box in the game layout's keyboard field: showing puts the box's text in
 * the field, focuses it and opens the soft keyboard. With showNativeInput the field shows over the
 * game; without it the field stays transparent and only the keyboard appears.
 */
class KeyboardTextBoxHandler(private val keyboard: RbxKeyboard) : TextBoxHandler {
    private var info: NativeTextBoxInfo? = null

    override fun showKeyboard(textBox: Long, showNativeInput: Boolean, text: String, info: NativeTextBoxInfo) {
        this.info = info
        applyProperties(info)
        setText(text)
        keyboard.alpha = if (showNativeInput) 1f else 0f
        keyboard.visibility = View.VISIBLE
        keyboard.requestFocus()
        DeviceUtils.showKeyboard(keyboard, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun hideKeyboard() {
        info = null
        DeviceUtils.hideKeyboardForView(keyboard.context, keyboard)
        keyboard.clearFocus()
        keyboard.visibility = View.GONE
    }

    override fun onTextChanged(value: String) {
        if (keyboard.text.toString() != value) {
            setText(value)
        }
    }

    override fun onPropertyChanged() {
        info?.let { applyProperties(it) }
    }

    private fun setText(text: String) {
        keyboard.setText(text)
        keyboard.setSelection(keyboard.length())
    }

    private fun applyProperties(info: NativeTextBoxInfo) {
        keyboard.inputType = InputType.TYPE_CLASS_TEXT or
            (if (info.multiLine) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0)
        keyboard.filters = if (info.maxLength > 0) arrayOf(InputFilter.LengthFilter(info.maxLength)) else arrayOf()
    }
}
