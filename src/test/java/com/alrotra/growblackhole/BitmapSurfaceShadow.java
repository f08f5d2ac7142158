/*
 * Robolectric shadow for SurfaceView whose getHolder returns a holder that draws into one ARGB
 * Bitmap the size of the view. Tests can then read drawn pixels and count posted frames. The
 * bitmap is made on the first lockCanvas and reused after that, so it keeps the last frame's
 * pixels until something draws over them; every lock variant returns a canvas on it. The surface
 * always reports itself valid, and callbacks and size or format settings are ignored. The view
 * therefore gets surfaceCreated only when a test calls it.
 */
package com.alrotra.growblackhole;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test-side stand-in for the phone's surface: Robolectric gives a SurfaceView none, so this
 * shadow hands the view a holder that draws into a Bitmap of the view's size and counts posted
 * frames.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceShadow extends ShadowSurfaceView {
    @RealObject
    SurfaceView realView;

    Bitmap bitmap;
    /**
     * Raised by the game thread on every post and polled by the test thread; volatile so the test
     * sees new counts.
     */
    volatile int frames;

    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            return true;
        }
    };

    private final SurfaceHolder surfaceHolder = new SurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            // Sized from the view at the first lock only; a later change in the view's size does
            // not resize it.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return lockCanvas();
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Posting copies nothing, because the canvas already drew straight into the bitmap.
            frames++;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return surfaceHolder;
    }
}
