/*
 * Prepares what the game reads through statics, then starts MainActivity and finishes itself. The
 * typeface and game-over handler are set first, and loadingStage is raised to 1, 2 and finally 3
 * as each step ends. Because loadingStage is volatile and written to 3 after both statics, a
 * thread that reads 3 also sees the typeface and the handler. The handler only shows a short
 * game-over toast.
 */
package com.alrotra.growblackhole;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The launcher. Loads what the game shares, then opens MainActivity. The view's loader waits
 * for loadingStage to reach 3.
 */
public class IntroActivity extends Activity {
    static Typeface typeface;
    static volatile int loadingStage = 0;
    static GameOverHandler gameOverHandler;

    /**
     * Called on the UI thread when a game is lost (on the 1st, 6th, 11th... loss).
     */
    public interface GameOverHandler {
        void onGameOver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each stage is published before the work that follows it, so a loader reading 1 or 2
        // knows how far setup has gone.
        loadingStage = 1;
        typeface = Typeface.DEFAULT_BOLD;
        loadingStage = 2;
        // The application context outlives this activity, which finishes below.
        final Context appContext = getApplicationContext();
        gameOverHandler = new GameOverHandler() {
            @Override
            public void onGameOver() {
                Toast.makeText(appContext, R.string.game_over, Toast.LENGTH_SHORT).show();
            }
        };
        loadingStage = 3;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
