/*
 * Plain data holder for the hole's position and heading, with no behaviour.
 */
package com.alrotra.growblackhole;

/**
 * The player's hole in world coordinates. angle is its heading in radians.
 */
public class BlackHole {
    float x, y;
    double angle;
}
