package gameui

import com.fenrotor.engine.jni.model.NativeTextBoxInfo

/**
 * Edits the engine's text boxes with the device's keyboard: the engine shows and hides the
 * keyboard and tells of changes to the text box being edited.
 */
interface TextBoxHandler {
    fun showKeyboard(textBox: Long, showNativeInput: Boolean, text: String, info: NativeTextBoxInfo)

    fun hideKeyboard()

    fun onTextChanged(value: String)

    fun onPropertyChanged()
}
