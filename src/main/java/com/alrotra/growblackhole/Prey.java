/*
 * Plain data holder for one prey circle; gone takes it out of play until it is spawned again.
 */
package com.alrotra.growblackhole;

/**
 * A drifting prey circle. value is its size, life drops to 0 when the hole eats it, and
 * popupFrames counts down its score popup.
 */
public class Prey {
    float x, y;
    float value;
    float speedX, speedY;
    double angle;
    int frameX, frameY;
    int life;
    int color;
    boolean movingLeft, movingUp;
    boolean gone;
    int popupFrames;
}
