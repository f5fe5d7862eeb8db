package com.fenrotor.client.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The loading screen's progress bar: a horizontal bar that runs until the game is ready.
 */
public class LoadingBar extends ProgressBar {
    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0, android.R.style.Widget_Material_ProgressBar_Horizontal);
        setIndeterminate(true);
    }
}
