package com.google.androidgamesdk;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the host's GameActivity (androidx.games:games-activity), whose served build cannot
 * run under Robolectric. Like the real one it makes its content a FrameLayout (id in
 * {@link #contentViewId}) holding the game's SurfaceView ({@link #mSurfaceView}) and listens to that
 * surface; there is no native game loop here to hand the surface or the input to.
 */
public class GameActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /** The game's surface, created in onCreate. */
    protected SurfaceView mSurfaceView;

    /** The id of the FrameLayout around the surface, the activity's content view. */
    protected int contentViewId;

    /**
     * Unlike the real GameActivity, this onCreate loads no native library named by the activity's
     * android.app.lib_name metadata, so no such library is needed here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurfaceView = new SurfaceView(this);
        mSurfaceView.getHolder().addCallback(this);
        FrameLayout frame = new FrameLayout(this);
        contentViewId = View.generateViewId();
        frame.setId(contentViewId);
        frame.addView(mSurfaceView);
        setContentView(frame);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
