/*
 * Checks the handoff from the launcher to the game and how the game follows its activity's
 * lifecycle. Both tests begin in the state the fixture leaves: the start screen drawn, the art
 * loaded and the music looping.
 */
package com.alrotra.growblackhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class AppLifecycleTest extends GameFixture {

    @Test
    public void launcherOpensTheGameAndItsStartScreen() {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.get().isFinishing());
        assertEquals(3, IntroActivity.loadingStage);
        assertNotNull(IntroActivity.typeface);
        // The loader has finished, so the loading view has already been hidden.
        assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());
        assertFalse(view.started);
        assertTrue(showsStartButton());
        assertTrue(view.musicPlayer.isPlaying());
        assertTrue(view.musicPlayer.isLooping());
    }

    @Test
    public void pauseResumeAndQuitFollowTheActivity() throws InterruptedException {
        main.pause();
        assertTrue(view.paused);
        assertFalse(view.musicPlayer.isPlaying());
        // A frame under way when the pause came may still post; none follow it.
        Thread.sleep(100);
        // Counts taken 200 ms apart must match, which shows that no frame is posted while paused.
        int frames = surface.frames;
        Thread.sleep(200);
        assertEquals(frames, surface.frames);

        main.resume();
        assertTrue(view.musicPlayer.isPlaying());
        awaitFrames(3);

        // Destroy clears MainActivity.running, which must end the game thread within the join's 5
        // s limit.
        main.pause().stop().destroy();
        assertFalse(joinGameThread().isAlive());
    }
}
