/*
 * Plain data holder for one pickup; collected takes it out of play.
 */
package com.alrotra.growblackhole;

/**
 * A pickup that grows the hole by size / 10. popupFrames counts down its size popup.
 */
public class Pickup {
    float x, y;
    int size;
    boolean collected;
    int popupFrames;
}
