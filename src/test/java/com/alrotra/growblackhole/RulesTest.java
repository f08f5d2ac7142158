/*
 * Checks game rules by calling the view's methods directly: prey size bands from the random roll,
 * half-open rectangles, strict circle overlap, the clamp on the hole's on-screen radius, and
 * background coverage. Where the game thread shares a field, the change is made under the holder's
 * lock, and the view's own Random is put back afterwards.
 */
package com.alrotra.growblackhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class RulesTest extends GameFixture {

    /**
     * Rolls sizeRandom as set and 0 for every other draw.
     */
    static class SizeRoll extends Random {
        /**
         * Only the draw with bound 100 is the size roll; every other nextInt and nextFloat call
         * returns 0, which fixes all other random choices.
         */
        int sizeRandom;

        @Override
        public int nextInt(int bound) {
            return bound == 100 ? sizeRandom : 0;
        }

        @Override
        public float nextFloat() {
            return 0.0f;
        }
    }

    @Test
    public void newPreySizeBandsMeetAtTheirEdges() {
        int[] rolls = {0, 5, 6, 50, 51, 99};
        // holeSize 10: 6% are 50 bigger, 45% a little bigger, 49% no bigger than the hole.
        float[] values = {60.1f, 60.1f, 10.1f, 10.1f, 1.1f, 1.1f};
        SizeRoll roll = new SizeRoll();
        synchronized (view.getHolder()) {
            Random random = view.random;
            view.random = roll;
            MainActivity.holeSize = 10.0f;
            for (int i = 0; i < rolls.length; i++) {
                roll.sizeRandom = rolls[i];
                view.victims[0].gone = true;
                view.victims[0].popupFrames = 0;
                // Freeing slot 0 and pointing victimIndex at it makes spawnVictim fill victims[0].
                view.victimIndex = 0;
                view.spawnVictim();
                assertEquals(values[i], view.victims[0].value, 0.0001f);
                // spawnVictims must give the same band for the same roll; its entry at index 4 is
                // checked.
                view.spawnVictims();
                assertEquals(values[i], view.victims[4].value, 0.0001f);
            }
            // Puts back the view's own Random, so the game thread's later draws are no longer all
            // 0.
            view.random = random;
        }
    }

    @Test
    public void rectanglesAreHalfOpenAndTouchingCirclesDoNotOverlap() {
        // Read as left, top, right, bottom and then a point: the left and top edges count as
        // inside, the right and bottom edges do not, and a reversed or zero-height rectangle
        // contains nothing.
        assertTrue(view.pointInRect(0, 0, 10, 10, 0, 0));
        assertFalse(view.pointInRect(0, 0, 10, 10, 10, 5));
        assertFalse(view.pointInRect(0, 0, 10, 10, 5, 10));
        assertFalse(view.pointInRect(10, 0, 0, 10, 5, 5));
        assertFalse(view.pointInRect(0, 0, 10, 0, 5, 0));
        // Radii 3 and 2 with centres 5 apart only touch and do not overlap; a second radius of 2.1
        // makes them overlap.
        assertFalse(view.circleOverlaps(3, 0, 0, 2, 5, 0));
        assertTrue(view.circleOverlaps(3, 0, 0, 2.1f, 5, 0));
    }

    @Test
    public void rescaleKeepsTheHoleBetween1And30PercentOfTheWidth() {
        float width = view.viewWidth;
        MainActivity.holeSize = 100000.0f;
        view.rescaleSprites();
        // The wait allows the change in zoomScale to land after the call returns.
        await(() -> MainActivity.zoomScale != 1.0f);
        // A huge holeSize must lower the zoom until the hole's radius is 30% of the width, for
        // example 324 px on a 1080-wide view.
        assertEquals(width * 0.30f, view.sizeToRadius(MainActivity.holeSize), 0.01f);
        awaitSpritesScaled();

        MainActivity.holeSize = 1.0f;
        MainActivity.zoomScale = 100.0f;
        view.rescaleSprites();
        await(() -> MainActivity.zoomScale != 100.0f);
        // A zoom of 100 at size 1 must be lowered until the radius is 1% of the width, for example
        // 10.8 px.
        assertEquals(width * 0.01f, view.sizeToRadius(MainActivity.holeSize), 0.01f);
        awaitSpritesScaled();
    }

    @Test
    public void backgroundCoversTheScreenInEveryHalfOfATile() {
        float width = view.viewWidth;
        // The hole is put at a quarter and three quarters of a width on each side of 0, with y
        // mirrored, so the screen falls in each half of a tile in turn.
        float[] positions = {width * 0.25f, width * 0.75f, -width * 0.25f, -width * 0.75f};
        for (float position : positions) {
            synchronized (view.getHolder()) {
                view.blackHole.x = position;
                view.blackHole.y = -position;
                // Clearing to transparent first means any pixel the next frames do not paint fails
                // the alpha check.
                surface.bitmap.eraseColor(0);
            }
            awaitFrames(2);
            synchronized (view.getHolder()) {
                for (int x = 0; x < view.viewWidth; x += 8) {
                    for (int y = 0; y < view.viewHeight; y += 8) {
                        // An alpha of 255 at every point of an 8-px grid shows that the background
                        // painted the whole screen opaque.
                        assertEquals("at " + position, 255, surface.bitmap.getPixel(x, y) >>> 24);
                    }
                }
            }
        }
    }
}
