package com.google.androidgamesdk;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the host's GameActivity (androidx.games:games-activity), whose served build cannot
 * run under Robolectric. Like the real one it makes its content a FrameLayout (id in {@link #E})
 * holding the game's SurfaceView ({@link #H}) and listens to that surface; there is no native game
 * loop here to hand the surface or the input to.
 */
public class GameActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /** The game's surface, created in onCreate. */
    protected SurfaceView H;

    /** The id of the FrameLayout around the surface, the activity's content view. */
    protected int E;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        H = new SurfaceView(this);
        H.getHolder().addCallback(this);
        FrameLayout frame = new FrameLayout(this);
        E = View.generateViewId();
        frame.setId(E);
        frame.addView(H);
        setContentView(frame);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
