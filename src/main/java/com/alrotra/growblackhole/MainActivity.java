/*
 * Hosts the game view and passes the activity's lifecycle on to it. onResume and onPause flip the
 * view's paused flag and start or pause its music, and onDestroy clears running and then releases
 * the media player and the sound pool. The statics are shared state: running gates the view's
 * threads, while holeSize, highScore and zoomScale outlive any one game for as long as the process
 * lives. loadingView is kept so the view can hide it once loading ends.
 */
package com.alrotra.growblackhole;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Hosts the game view. Its statics are shared with the view and its threads.
 */
public class MainActivity extends Activity {
    static volatile boolean running = false;
    static float holeSize = 1.0f;
    static int highScore = 0;
    static float zoomScale = 1.0f;
    static View loadingView;

    MainSurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout inflates the view, whose loader and game loop check it.
        running = true;
        setContentView(R.layout.activity_main);
        loadingView = findViewById(R.id.loading_view);
        surfaceView = findViewById(R.id.surface_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.paused = false;
        surfaceView.musicPlayer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        surfaceView.paused = true;
        surfaceView.musicPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the game thread's loop.
        running = false;
        surfaceView.musicPlayer.release();
        surfaceView.soundPool.release();
    }
}
