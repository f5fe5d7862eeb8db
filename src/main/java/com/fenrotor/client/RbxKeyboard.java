package com.fenrotor.client;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The game's text input: an edit text in the game layout that takes the soft keyboard's input for
 * the engine's text boxes (gameui.KeyboardTextBoxHandler drives it).
 */
public class RbxKeyboard extends EditText {
    public RbxKeyboard(Context context) {
        super(context);
    }

    public RbxKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
