/*
 * Plays the game through the fixture's helpers. It checks the start and zoom buttons, steering
 * speed, pickup growth, eating prey for score, losing to bigger prey with the periodic game-over
 * handler, and items coming back at the area's edges. Most tests start a game, clear the field,
 * edit one prey or pickup under the holder's lock, and then wait for the game thread to react.
 */
package com.alrotra.growblackhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

public class PlayTest extends GameFixture {
    /**
     * Every sound a collected pickup may play; playbacks are summed over all of them, so it does
     * not matter which one plays.
     */
    static final int[] ITEM_SOUNDS = {R.raw.item_00, R.raw.item_01, R.raw.item_02, R.raw.item_03,
            R.raw.item_04, R.raw.item_05, R.raw.item_06, R.raw.item_07};

    @Test
    public void startButtonStartsAGameAndATapBesideItDoesNot() {
        float width = view.viewWidth, height = view.viewHeight;
        // A quarter of the way down the screen is off the centred start button, so nothing starts.
        touch(MotionEvent.ACTION_DOWN, width / 2, height * 0.25f);
        assertFalse(view.started);
        synchronized (view.getHolder()) {
            // A nonzero score and the saved first entries show that the start tap resets the
            // score, recentres the hole, and replaces each prey and pickup with a new object.
            view.score = 5;
            Prey oldPrey = view.victims[0];
            Pickup oldPickup = view.pickups[0];
            touch(MotionEvent.ACTION_DOWN, width / 2, height / 2);
            assertTrue(view.started);
            assertEquals(0, view.score);
            assertEquals(width / 2, view.blackHole.x, 0);
            assertEquals(height / 2, view.blackHole.y, 0);
            assertNotSame(oldPrey, view.victims[0]);
            assertNotSame(oldPickup, view.pickups[0]);
        }
        // The test ends only once the hole's sprite matches the reset size and zoom.
        awaitSpritesScaled();
    }

    @Test
    public void touchSteersTheHoleFasterWhileDown() {
        startGame();
        float width = view.viewWidth, height = view.viewHeight;
        synchronized (view.getHolder()) {
            touch(MotionEvent.ACTION_DOWN, width / 2, height * 0.2f);
            // The target is the hole's position plus the touch's offset from the screen centre. At
            // 20% height that is 0.3 × height above the hole, for example 576 px when the height
            // is 1920.
            assertEquals(30, view.flashTimer);
            assertEquals(view.blackHole.x, view.target.x, 0.001f);
            assertEquals(view.blackHole.y - height * 0.3f, view.target.y, 0.001f);
        }
        // Speed is measured first while the finger is still down and again after it lifts; the
        // held speed must be more than 1.5 times the released speed.
        float downSpeed = upwardSpeed();
        touch(MotionEvent.ACTION_UP, width / 2, height * 0.2f);
        float upSpeed = upwardSpeed();
        // Heading straight up is -π/2, because screen y grows downward.
        assertEquals(-Math.PI / 2, view.blackHole.angle, 0.001);
        assertTrue(upSpeed > 0);
        assertTrue(downSpeed > 1.5f * upSpeed);
    }

    /**
     * The hole's upward movement per posted frame over at least 20 frames.
     */
    float upwardSpeed() {
        float startY;
        int startFrames;
        synchronized (view.getHolder()) {
            startY = view.blackHole.y;
            startFrames = surface.frames;
        }
        awaitFrames(20);
        synchronized (view.getHolder()) {
            // Dividing by the frames actually posted, not by 20, allows for extra posts during the
            // wait. For example, y going from 1000 to 880 over 24 posts gives 5 px per frame.
            return (startY - view.blackHole.y) / (surface.frames - startFrames);
        }
    }

    @Test
    public void zoomButtonsScaleWithoutSteering() {
        startGame();
        float width = view.viewWidth, height = view.viewHeight;
        float touchX = view.touchX, touchY = view.touchY;
        // Bottom left at 10% width and 95% height is the zoom-in button, which doubles zoomScale
        // from 1 to 2; bottom right zooms back out.
        touch(MotionEvent.ACTION_DOWN, width * 0.1f, height * 0.95f);
        assertEquals(2.0f, MainActivity.zoomScale, 0);
        awaitSpritesScaled();
        touch(MotionEvent.ACTION_MOVE, width * 0.1f, height * 0.95f);
        touch(MotionEvent.ACTION_DOWN, width * 0.9f, height * 0.95f);
        assertEquals(1.0f, MainActivity.zoomScale, 0);
        // A second zoom-out at a zoom of 1 leaves zoomScale at 1.0.
        touch(MotionEvent.ACTION_DOWN, width * 0.9f, height * 0.95f);
        assertEquals(1.0f, MainActivity.zoomScale, 0);
        // The touch point and drag state are unchanged by the button taps and the move over a
        // button, so these touches never steer.
        assertEquals(touchX, view.touchX, 0);
        assertEquals(touchY, view.touchY, 0);
        assertFalse(view.dragging);
    }

    @Test
    public void pickupAtTheHoleIsCollected() {
        startGame();
        clearField();
        ShadowSoundPool sounds = shadowOf(view.soundPool);
        Pickup pickup = view.pickups[0];
        synchronized (view.getHolder()) {
            // With the hole at size 1 and a pickup of size 3, the hole is expected to grow by 3 /
            // 10 to 1.3.
            MainActivity.holeSize = 1.0f;
            sounds.clearPlayed();
            pickup.x = view.blackHole.x;
            pickup.y = view.blackHole.y;
            pickup.size = 3;
            pickup.collected = false;
            pickup.popupFrames = 0;
        }
        await(() -> pickup.collected);
        assertEquals(1.3f, MainActivity.holeSize, 0);
        assertTrue(pickup.popupFrames > 0);
        int played = 0;
        for (int sound : ITEM_SOUNDS) {
            played += sounds.getResourcePlaybacks(sound).size();
        }
        // Exactly one item sound plays, so the pickup is collected only once even though it stays
        // at the hole.
        assertEquals(1, played);
    }

    @Test
    public void preyNoBiggerThanTheHoleIsEatenForScore() {
        startGame();
        clearField();
        Prey prey = view.victims[0];
        synchronized (view.getHolder()) {
            MainActivity.holeSize = 20.0f;
            MainActivity.highScore = 0;
            view.score = 0;
            // A prey of 19.6 under a hole of size 20 is no bigger than the hole and is eaten;
            // score and highScore are both expected to become 20.
            placeOnHole(prey, 19.6f);
        }
        await(() -> prey.gone);
        assertEquals(20, view.score);
        assertEquals(20, MainActivity.highScore);
        assertTrue(prey.popupFrames > 0);
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.blackhole_hit));
    }

    @Test
    public void biggerPreyEndsTheGameAndTheHandlerRunsOnThe1stAnd6thLoss() {
        startGame();
        Prey prey = lose(7);
        // The prey that ended the game stays in play with its life at 100, and the score of 7
        // becomes the high score.
        assertFalse(prey.gone);
        assertEquals(100, prey.life);
        assertEquals(7, MainActivity.highScore);
        await(this::showsStartButton);
        // The handler runs on the first loss, so exactly one toast with the game-over text
        // appears.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Game over", ShadowToast.getTextOfLatestToast());
        // Five more losses make six in all; the sixth runs the handler again, and these losses
        // with a score of 0 leave the high score at 7.
        for (int loss = 2; loss <= 6; loss++) {
            startGame();
            lose(0);
        }
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(7, MainActivity.highScore);
    }

    /**
     * Ends the running game with the given score by putting a prey of 100 on a hole of size 1,
     * then waits until the game is no longer started.
     */
    Prey lose(int score) {
        clearField();
        Prey prey = view.victims[0];
        synchronized (view.getHolder()) {
            MainActivity.holeSize = 1.0f;
            view.score = score;
            placeOnHole(prey, 100.0f);
        }
        await(() -> !view.started);
        return prey;
    }

    /**
     * Callers hold the holder's lock; life 100 and popupFrames 0 put the prey back in play exactly
     * at the hole.
     */
    void placeOnHole(Prey prey, float value) {
        prey.x = view.blackHole.x;
        prey.y = view.blackHole.y;
        prey.value = value;
        prey.life = 100;
        prey.gone = false;
        prey.popupFrames = 0;
    }

    @Test
    public void preyAndPickupsLeavingTheAreaRespawnAtItsEdges() {
        startGame();
        float width = view.viewWidth, height = view.viewHeight;
        Prey prey = view.victims[0];
        Pickup pickup = view.pickups[0];
        synchronized (view.getHolder()) {
            placeOnHole(prey, 1.0f);
            // Two screen widths from the hole is outside the play area, so both items are expected
            // to come back within one width of the hole.
            prey.x -= 2 * width;
            pickup.x = view.blackHole.x - 2 * width;
            pickup.collected = false;
            pickup.popupFrames = 0;
        }
        await(() -> !prey.gone && Math.abs(prey.x - view.blackHole.x) < width);
        assertOnEdge(prey.x, prey.y);
        await(() -> !pickup.collected && Math.abs(pickup.x - view.blackHole.x) < width);
        assertOnEdge(pickup.x, pickup.y);
    }

    void assertOnEdge(float x, float y) {
        synchronized (view.getHolder()) {
            float tolerance = view.viewHeight * 0.1f;
            // Passes when the point is within 10% of the screen height of an edge of a
            // screen-sized box centred on the hole. For example, on a 1080×1920 view a point 540
            // px to the side of the hole gives fromSide 0.
            float fromSide = Math.abs(Math.abs(x - view.blackHole.x) - view.viewWidth / 2.0f);
            float fromTopOrBottom = Math.abs(Math.abs(y - view.blackHole.y) - view.viewHeight / 2.0f);
            assertTrue(fromSide < tolerance || fromTopOrBottom < tolerance);
        }
    }
}
