/*
 * Robolectric base for the game tests. Before each test it resets the shared statics, launches
 * IntroActivity, builds MainActivity from the intent that IntroActivity started, creates the
 * surface by hand, and waits until the view is ready and has posted two frames. Tests then drive
 * the view with touches and direct field writes. The helpers that read or change view state do so
 * inside synchronized(view.getHolder()). await polls while idling the main looper, so UI-thread
 * work such as toasts gets to run. After each test running is cleared and the game thread is
 * joined.
 */
package com.alrotra.growblackhole;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app from its launcher as the phone would: IntroActivity opens MainActivity, the
 * surface is created, and the view's loader and game thread run until the start screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameFixture {
    ActivityController<IntroActivity> intro;
    ActivityController<MainActivity> main;
    Intent next;
    MainSurfaceView view;
    BitmapSurfaceShadow surface;

    @Before
    public void launch() {
        // Robolectric keeps the app's statics between tests.
        MainActivity.running = false;
        MainActivity.holeSize = 1.0f;
        MainActivity.highScore = 0;
        MainActivity.zoomScale = 1.0f;
        IntroActivity.loadingStage = 0;
        IntroActivity.gameOverHandler = null;
        // Gives every media data source empty media info, so the shadow MediaPlayer can prepare
        // and play the music.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());

        intro = Robolectric.buildActivity(IntroActivity.class).setup();
        // IntroActivity starts MainActivity and then finishes, so the intent it recorded is what
        // opens the game here.
        next = shadowOf(intro.get()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        view = main.get().findViewById(R.id.surface_view);
        surface = Shadow.extract(view);
        // Runs the UI-thread tasks that setup queued, before the surface exists.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow holder ignores addCallback, so surfaceCreated is called directly with that
        // same holder.
        view.surfaceCreated(view.getHolder());
        // A tap on the start button while the art still loads is let go.
        touch(MotionEvent.ACTION_DOWN, view.viewWidth / 2.0f, view.viewHeight / 2.0f);
        await(() -> view.ready);
        // ready alone does not mean a frame has been drawn; waiting for two more posts makes sure
        // the bitmap holds one for pixel checks.
        awaitFrames(2);
    }

    @After
    public void quit() throws InterruptedException {
        // Ends the game loop, so the join below can return before the next test resets the
        // statics.
        MainActivity.running = false;
        joinGameThread();
    }

    Thread joinGameThread() throws InterruptedException {
        // Read through ReflectionHelpers; join waits at most 5 s, and callers check isAlive to
        // learn whether the thread ended.
        Thread gameThread = ReflectionHelpers.getField(view, "gameThread");
        gameThread.join(5000);
        return gameThread;
    }

    /**
     * Polls between frames, running the UI thread's tasks, until the condition holds or 10 s
     * have passed.
     */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!holds(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper, such as the game-over handler, which run
            // only when idled here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    boolean holds(BooleanSupplier condition) {
        // Reads under the same monitor that touch and clearField hold, so a condition sees the
        // view fields together as one state.
        synchronized (view.getHolder()) {
            return condition.getAsBoolean();
        }
    }

    void awaitFrames(int count) {
        // Counts from the current total, so it waits for count new posts; for example, at 40
        // frames with count 2 it waits for 42.
        int start = surface.frames;
        await(() -> surface.frames >= start + count);
    }

    /**
     * Waits until the hole's sprite is three radii wide at the current size and zoom.
     */
    void awaitSpritesScaled() {
        // The sprite width is three times the radius for the current holeSize, cast to int and
        // compared exactly.
        int size = (int) (view.sizeToRadius(MainActivity.holeSize) * 3.0f);
        await(() -> view.heroFrames[0] != null && view.heroFrames[0].getWidth() == size);
    }

    void touch(int action, float x, float y) {
        synchronized (view.getHolder()) {
            // The event carries only the action and coordinates; its times and meta state are 0.
            view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    void startGame() {
        // Kept so the wait below ends only once heroFrames is replaced, which shows the new game's
        // sprites were rebuilt.
        Bitmap[] frames = view.heroFrames;
        // A full tap at the centre of the screen, where the start button is drawn.
        touch(MotionEvent.ACTION_DOWN, view.viewWidth / 2.0f, view.viewHeight / 2.0f);
        touch(MotionEvent.ACTION_UP, view.viewWidth / 2.0f, view.viewHeight / 2.0f);
        await(() -> view.started && view.heroFrames != frames);
    }

    /**
     * Takes every prey and pickup out of play, so that a test places only its own.
     */
    void clearField() {
        synchronized (view.getHolder()) {
            for (Prey prey : view.victims) {
                prey.gone = true;
                // With popupFrames this high its countdown never runs out during a test; tests set
                // it to 0 when they put an item back into play.
                prey.popupFrames = Integer.MAX_VALUE;
            }
            for (Pickup pickup : view.pickups) {
                pickup.collected = true;
                pickup.popupFrames = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Whether the last frame shows the start button at the centre of the screen.
     */
    boolean showsStartButton() {
        synchronized (view.getHolder()) {
            Bitmap button = view.startButton;
            // Samples one pixel a tenth of the way across and halfway down the button. For
            // example, a 200×80 button on a 1080×1920 screen compares button pixel (20, 40) with
            // screen pixel (460+20, 920+40) = (480, 960).
            int x = button.getWidth() / 10, y = button.getHeight() / 2;
            return surface.bitmap.getPixel((view.viewWidth - button.getWidth()) / 2 + x,
                    (view.viewHeight - button.getHeight()) / 2 + y) == button.getPixel(x, y);
        }
    }
}
