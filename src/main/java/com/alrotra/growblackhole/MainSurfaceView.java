/*
 * A top-down eating game drawn on a SurfaceView: a hole stays at the screen centre, steers toward
 * the last touch, grows by collecting pickups and eating smaller roaming victims, and the game
 * ends when it touches a larger one. The constructor starts the sounds; surfaceCreated starts an
 * AsyncTask that loads and scales the bitmaps, then on the UI thread builds the paints and the
 * first world and sets ready. After that a single game thread repeats spawn, move, update, collide
 * and draw for as long as MainActivity.running is true. The touch handler, the game thread and the
 * worker threads of rescaleSprites share the world fields and use the SurfaceHolder as the lock
 * that orders changes to them; positions are world pixels, and radii come from sizeToRadius, which
 * reads MainActivity.holeSize and MainActivity.zoomScale.
 */
package com.alrotra.growblackhole;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Random;

/**
 * Implements the surface callbacks that start loading and the game thread, and Runnable for that
 * thread's loop; all world state lives in this one object, so its fields are read by the game
 * thread, the UI thread and short-lived sprite threads.
 */
public class MainSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    ////////// 전체영역 관련 변수 //////////////
    static Context context = null;
    /**
     * Surface size in pixels, refreshed by surfaceCreated, surfaceChanged and focus changes; it is
     * also the world's unit, since tile size, spawn ranges, speeds and radii are all derived from
     * it.
     */
    int viewWidth, viewHeight;

    ////////// 이미지리소스 관련 변수 //////////////
    Bitmap background;
    /**
     * Unrotated hero image, scaled by the loader to half the view width; rescaleSprites scales it
     * again on every size or zoom change, so it has to stay unrecycled.
     */
    public Bitmap hero;
    /**
     * Five copies of the hero rotated 72 degrees apart; drawHole steps through them one per frame
     * to spin the hole, and rescaleSprites swaps in a whole new array each time.
     */
    Bitmap[] heroFrames;
    /**
     * Indexed by a pickup's size minus one, so index 0 is the size-1 item and index 4 the size-5
     * item.
     */
    Bitmap[] itemFrames;
    /**
     * Tap marker frames, smallest at index 0; drawTapFeedback shows them from smallest to largest
     * as flashTimer counts down.
     */
    Bitmap[] targetFrames;
    /**
     * Scaled to half the view width and drawn centred; the same centred bounds are the tap area
     * that starts a game.
     */
    Bitmap startButton;
    /**
     * Drawn at 90 percent across; a tap halves MainActivity.zoomScale, never below 1, which makes
     * everything larger.
     */
    Bitmap zoomInButton;
    /**
     * Drawn at 10 percent across; a tap doubles MainActivity.zoomScale, which halves every radius.
     */
    Bitmap zoomOutButton;

    //////////  사운드 관련 변수 //////////////
    MediaPlayer musicPlayer;
    /**
     * Ten-stream pool for the short effects: soundIds holds the eight pickup sounds, one chosen at
     * random per pickup, and hitSoundId is played when a victim is eaten.
     */
    SoundPool soundPool;
    int[] soundIds;
    int hitSoundId;

    ////////// 시작 화면 관련 변수 /////////////
    boolean started;

    ////////// 애니메이션 타이머 //////////////
    private Thread gameThread;
    /**
     * Besides handing out canvases, the holder is the lock shared by the game loop, the
     * start-button handler and rescaleSprites, so no frame steps through a world that is being
     * rebuilt.
     */
    private SurfaceHolder holder;

    ////////// 터치좌표 관련 변수 //////////////
    float touchX, touchY;

    ////////// 기타 관련 변수 //////////////
    final int edgeCount = 4;
    /**
     * Current hero rotation frame, 0 to 4, advanced once per drawn frame by drawHole.
     */
    static int spriteFrame;
    /**
     * Guards surfaceCreated so the loader and the game thread start only once, even when the
     * surface is recreated.
     */
    boolean firstCreate = true;
    /**
     * Set last by the loader's onPostExecute; until then the game loop does nothing and touches
     * are ignored, because the bitmaps, paints and world arrays don't exist yet.
     */
    boolean ready = false;
    /**
     * While true the game loop neither updates nor draws.
     */
    boolean paused = false;
    /**
     * Points from eaten victims, each adding its value rounded to a whole number; copied into
     * MainActivity.highScore whenever it passes it.
     */
    int score = 0;
    int resetCount = 0;
    /**
     * True from a touch-down in the play area until the finger lifts; moveHole doubles the hole's
     * speed while it is set.
     */
    boolean dragging = false;
    /**
     * Frames left of the tap marker: a tap sets 30, and drawTapFeedback draws and decrements it
     * until it falls to -1, where it rests.
     */
    int flashTimer = 0;

    ////////// 터치 표시 관련 변수 //////////////
    PointF target = new PointF();

    ////////// 주인공 관련 변수 //////////////
    BlackHole blackHole = new BlackHole();

    ////////// 아이템 관련 변수 //////////////
    Pickup pickups[] = new Pickup[15];
    /**
     * Round-robin cursor: spawnPickup looks at one slot per pass and moves on whether or not it
     * refilled it, so a freed slot waits at most 15 passes.
     */
    int pickupIndex = 0;

    ////////// NPC(캐릭터) 관련 변수 //////////////
    Prey victims[] = new Prey[5];
    /**
     * Round-robin cursor over the five victim slots, advanced by spawnVictim on every pass.
     */
    int victimIndex = 0;

    ////////// 글씨 관련 변수 //////////////
    Paint textPaint, outlinePaint, goldPaint, linePaint, accentPaint;

    ////////// 기타 관련 심화 변수 //////////////
    StringBuilder textBuilder = new StringBuilder(100);

    /**
     * Colour strings passed to Color.parseColor; each spawned victim takes one at random for its
     * circle and its line to the hole.
     */
    final String colorHexes[] = {"#F1C40F", "#E67E22", "#E74C3C", "#F39C12", "#D35400", "#C0392B",
            "#A0D468", "#8CC152", "#48CFAD", "#37BC9B", "#4FC1E9", "#3BAFDA", "#5D9CEC", "#4A89DC",
            "#16A085", "#2980B9", "#34495E", "#1ABC9C", "#C0CF9D", "#53B493", "#7F8C8D"};

    ////////// 게임오버 카운터 //////////////
    int eatCounter = 0;

    ////////// 랜덤 관련 변수 //////////////
    Random random;

    /**
     * Music starts here, in the constructor, so it plays before any surface exists.
     */
    public MainSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Static so the loader and later resource lookups can reach it; the game-over path casts
        // it to Activity, so the view has to be created with an Activity context.
        MainSurfaceView.context = context;
        setFocusable(true);

        ////////// 랜덤 객체 생성 //////////////
        random = new Random();

        ////////// 각종 사운드 로드 //////////////
        initSounds();

        ////////// 서피스 관련 작업 //////////////
        holder = getHolder();
        // Registering the callback is what later brings surfaceCreated, which starts the loader
        // and the game thread.
        holder.addCallback(this);
    }

    /**
     * Refills at most one victim slot per call: the slot under victimIndex, and only once it has
     * left play and its score popup has ended. The new victim appears on one of the four edges of
     * the view, chosen at random, and heads inward across that edge; its motion along the edge is
     * random.
     */
    void spawnVictim() {
        if (victims[victimIndex].gone && victims[victimIndex].popupFrames == 0) {
            int edge = random.nextInt(edgeCount);
            switch (edge) {
                case 0: {
                    // Edge 0 is the top of the view: x lies within one view width either side of
                    // the hole, y sits on the top edge, and the victim moves down.
                    victims[victimIndex].x = blackHole.x - viewWidth + random.nextInt(viewWidth * 2);
                    victims[victimIndex].y = blackHole.y - viewHeight / 2.0f;
                    victims[victimIndex].movingLeft = random.nextBoolean();
                    victims[victimIndex].movingUp = false;
                    break;
                }
                case 1: {
                    victims[victimIndex].x = blackHole.x - viewWidth + random.nextInt(viewWidth * 2);
                    // Edge 1 is the bottom edge, moving up.
                    victims[victimIndex].y = blackHole.y + viewHeight / 2.0f;
                    victims[victimIndex].movingLeft = random.nextBoolean();
                    victims[victimIndex].movingUp = true;
                    break;
                }
                case 2: {
                    // Edge 2 is the left edge, with y within one view height above or below the
                    // hole, moving right.
                    victims[victimIndex].x = blackHole.x - viewWidth / 2.0f;
                    victims[victimIndex].y = blackHole.y - viewHeight + random.nextInt(viewHeight * 2);
                    victims[victimIndex].movingLeft = false;
                    victims[victimIndex].movingUp = random.nextBoolean();
                    break;
                }
                case 3: {
                    // Edge 3 is the right edge, moving left.
                    victims[victimIndex].x = blackHole.x + viewWidth / 2.0f;
                    victims[victimIndex].y = blackHole.y - viewHeight + random.nextInt(viewHeight * 2);
                    victims[victimIndex].movingLeft = true;
                    victims[victimIndex].movingUp = random.nextBoolean();
                    break;
                }
            }
            // Size band from one roll of 0 to 99. Rolls 0 to 5 (six values) give at least 50 more
            // than the hole; 51 to 99 (49 values) give 1 up to the hole's whole part; 6 to 50 (45
            // values) give the hole's size up to 49 more. Only the small band can ever be eaten.
            float sizeValue = 0;
            int sizeRandom = random.nextInt(100);
            if (sizeRandom <= 5) {
                sizeValue = MainActivity.holeSize + 50 + random.nextInt(200);
            } else if (sizeRandom > 50) {
                sizeValue = random.nextInt((int) MainActivity.holeSize) + 1;
            } else {
                sizeValue = MainActivity.holeSize + random.nextInt(50);
            }
            // Adds a random 0.1 to 1.1 and keeps one decimal. For example, sizeValue 7 with
            // nextFloat 0.42 gives 7.52 × 10 = 75.2, rounded to 75, so the value is 7.5. Because
            // at least 0.1 is added, a small-band roll equal to a 7.0 hole's whole part still
            // comes out larger than the hole.
            victims[victimIndex].value = Math.round((sizeValue + random.nextFloat() + 0.1f) * 10.0f) / 10.0f;
            // Per-pass speed of 1 to 4 steps of 0.055 percent of the view height; on a
            // 2000-pixel-tall view that is 1.1 to 4.4 pixels per pass on each axis.
            victims[victimIndex].speedX = (random.nextInt(4) + 1) * 0.00055f * viewHeight;
            victims[victimIndex].speedY = (random.nextInt(4) + 1) * 0.00055f * viewHeight;
            victims[victimIndex].angle = 0.0;
            victims[victimIndex].frameX = 0;
            victims[victimIndex].frameY = 0;
            // A life of 100 marks the victim alive; checkVictimCollisions sets it to 0, and
            // updateVictims then scores and removes the victim.
            victims[victimIndex].life = 100;
            victims[victimIndex].color = Color.parseColor(colorHexes[random.nextInt(colorHexes.length)]);
            victims[victimIndex].gone = false;
            victims[victimIndex].popupFrames = 0;
        }
        // Advances even when nothing was spawned, which keeps the scan round-robin.
        victimIndex = (victimIndex + 1) % victims.length;
    }

    /**
     * Works like spawnVictim for the 15 pickups: the slot under pickupIndex is refilled only once
     * it is collected and its popup has ended. A new pickup starts one item-frame height or width
     * outside a random edge of the view and has no motion of its own until updatePickups pulls it
     * in.
     */
    void spawnPickup() {
        if (pickups[pickupIndex].collected && pickups[pickupIndex].popupFrames == 0) {
            int edge = random.nextInt(edgeCount);
            switch (edge) {
                case 0: {
                    pickups[pickupIndex].x = blackHole.x - viewWidth + random.nextInt(viewWidth * 2);
                    pickups[pickupIndex].y = blackHole.y - viewHeight / 2.0f - itemFrames[0].getHeight();
                    break;
                }
                case 1: {
                    pickups[pickupIndex].x = blackHole.x - viewWidth + random.nextInt(viewWidth * 2);
                    pickups[pickupIndex].y = blackHole.y + viewHeight / 2.0f + itemFrames[0].getHeight();
                    break;
                }
                case 2: {
                    pickups[pickupIndex].x = blackHole.x - viewWidth / 2.0f - itemFrames[0].getWidth();
                    pickups[pickupIndex].y = blackHole.y - viewHeight + random.nextInt(viewHeight * 2);
                    break;
                }
                case 3: {
                    pickups[pickupIndex].x = blackHole.x + viewWidth / 2.0f + itemFrames[0].getWidth();
                    pickups[pickupIndex].y = blackHole.y - viewHeight + random.nextInt(viewHeight * 2);
                    break;
                }
            }
            // A size of 1 to 5 picks the item frame and adds size × 0.1 to the hole when the
            // pickup is collected.
            pickups[pickupIndex].size = random.nextInt(5) + 1;
            pickups[pickupIndex].collected = false;
            pickups[pickupIndex].popupFrames = 0;
        }
        pickupIndex = (pickupIndex + 1) % pickups.length;
    }

    /**
     * Circle test between the hole and each live victim, with both radii from sizeToRadius so zoom
     * scales them alike. A victim no larger than the hole is marked to be eaten, and a larger one
     * ends the game. Called only while a game is running.
     */
    void checkVictimCollisions() {
        for (int i = 0, size = victims.length; i < size; i++) {
            if (circleOverlaps(sizeToRadius(MainActivity.holeSize),
                    blackHole.x,
                    blackHole.y,
                    sizeToRadius(victims[i].value),
                    victims[i].x,
                    victims[i].y) == false || victims[i].gone) continue;
            // Ties go to the hole, so equal sizes count as edible. Scoring and removal wait for
            // updateVictims on the next pass, which sees life at 0.
            if (MainActivity.holeSize >= victims[i].value) {
                victims[i].life = 0;
                soundPool.play(hitSoundId, 0.5f, 0.5f, 0, 0, 1.0f);
            } else {
                if (score > MainActivity.highScore) {
                    MainActivity.highScore = score;
                }
                // Clearing started stops movement and collision checks on later passes and brings
                // back the start button; the world stays as it is until the next start rebuilds
                // it.
                started = false;
                // Goes through runOnUiThread because this runs on the game thread; skipped when no
                // handler is registered.
                if (eatCounter == 0 && IntroActivity.gameOverHandler != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IntroActivity.gameOverHandler.onGameOver();
                        }
                    });
                }
                // Cycles 0 to 4 (pre-increment, then modulo, so 0 becomes 1), so the handler is
                // posted on the first game over and then on every fifth one after it.
                eatCounter = ++eatCounter % 5;
            }
        }
    }

    /**
     * Tests the pickup's centre point against a square reaching 1.2 hole radii on each side of the
     * hole. The method grows the hole by the first pickup it hits and then returns, so at most one
     * pickup is taken per pass; the others are checked on later passes.
     */
    void checkPickupCollisions() {
        float radius = sizeToRadius(MainActivity.holeSize) * 1.20f;
        for (int i = 0, size = pickups.length; i < size; i++) {
            if (pointInRect(
                    blackHole.x - radius,
                    blackHole.y - radius,
                    blackHole.x + radius,
                    blackHole.y + radius,
                    pickups[i].x,
                    pickups[i].y) == false || pickups[i].collected) continue;
            // Keeps one decimal: a 3.2 hole plus a size-4 pickup gives 3.6 × 10 = 36, so the new
            // size is 3.6.
            MainActivity.holeSize = Math.round((MainActivity.holeSize + pickups[i].size * 0.1f) * 10.0f) / 10.0f;
            // The hole's sprite and the zoom limits depend on holeSize, so they are rebuilt on
            // another thread after every growth.
            rescaleSprites();
            // Starts 100 frames of the size popup; spawnPickup won't reuse the slot until
            // drawPickups has counted this back to 0.
            pickups[i].popupFrames = 100;
            pickups[i].collected = true;
            // Plays one of the eight loaded pickup sounds, chosen at random.
            soundPool.play(soundIds[random.nextInt(8)], 1.0f, 1.0f, 0, 0, 1.0f);
            return;
        }
    }

    /**
     * Tiles one background bitmap, scaled by the loader to a viewWidth square, so the world looks
     * endless. tileX and tileY are the indices of the tile under the hole; y is divided by
     * viewWidth as well because the tiles are square.
     */
    void drawBackground(Canvas canvas, float cameraX, float cameraY) {
        float tileX = (int) (blackHole.x / viewWidth);
        // The int cast truncates toward zero, so one is subtracted for negative positions. For
        // example, x = -300 with viewWidth 1000 gives 0 and then -1, the tile that spans -1000 to
        // 0.
        if (blackHole.x < 0) tileX -= 1;
        float tileY = (int) (blackHole.y / viewWidth);
        if (blackHole.y < 0) tileY -= 1;
        boolean nearLeft = false;
        // For negative x, Java's % keeps the sign, so the left half of a tile shows as a remainder
        // below -w/2. With w = 1000, x = -700 leaves -700, which is 300 into tile -1 and so the
        // left half; x = -300 leaves -300, 700 into the tile and so the right half.
        if (blackHole.x >= 0 && (blackHole.x % viewWidth < viewWidth / 2.0f)) nearLeft = true;
        if (blackHole.x < 0 && (blackHole.x % viewWidth < -viewWidth / 2.0f)) nearLeft = true;
        // The view is viewWidth wide and centred on the hole, so it spans only the hole's tile
        // column and the neighbour on the nearer side. Five rows cover it while half the view
        // height is at most two tiles, as on phones taller than twice their width.
        if (nearLeft) {
            // A tile's screen position is its world corner minus the camera corner.
            canvas.drawBitmap(background, -cameraX + viewWidth * (tileX - 1), -cameraY + viewWidth * (tileY - 2), null);
            canvas.drawBitmap(background, -cameraX + viewWidth * (tileX - 1), -cameraY + viewWidth * (tileY - 1), null);
            canvas.drawBitmap(background, -cameraX + viewWidth * (tileX - 1), -cameraY + viewWidth * (tileY), null);
            canvas.drawBitmap(background, -cameraX + viewWidth * (tileX - 1), -cameraY + viewWidth * (tileY + 1), null);
            canvas.drawBitmap(background, -cameraX + viewWidth * (tileX - 1), -cameraY + viewWidth * (tileY + 2), null);
        }
        canvas.drawBitmap(background, -cameraX + viewWidth * (tileX), -cameraY + viewWidth * (tileY - 2), null);
        canvas.drawBitmap(background, -cameraX + viewWidth * (tileX), -cameraY + viewWidth * (tileY - 1), null);
        canvas.drawBitmap(background, -cameraX + viewWidth * (tileX), -cameraY + viewWidth * (tileY), null);
        canvas.drawBitmap(background, -cameraX + viewWidth * (tileX), -cameraY + viewWidth * (tileY + 1), null);
        canvas.drawBitmap(background, -cameraX + viewWidth * (tileX), -cameraY + viewWidth * (tileY + 2), null);
        if (nearLeft == false) {
            canvas.drawBitmap(background, -cameraX + viewWidth * (tileX + 1), -cameraY + viewWidth * (tileY - 2), null);
            canvas.drawBitmap(background, -cameraX + viewWidth * (tileX + 1), -cameraY + viewWidth * (tileY - 1), null);
            canvas.drawBitmap(background, -cameraX + viewWidth * (tileX + 1), -cameraY + viewWidth * (tileY), null);
            canvas.drawBitmap(background, -cameraX + viewWidth * (tileX + 1), -cameraY + viewWidth * (tileY + 1), null);
            canvas.drawBitmap(background, -cameraX + viewWidth * (tileX + 1), -cameraY + viewWidth * (tileY + 2), null);
        }
    }

    /**
     * Works in two passes: live victims are drawn as coloured circles with their value inside, and
     * victims eaten recently get a fading gold score popup where they were eaten.
     */
    void drawVictims(Canvas canvas, float cameraX, float cameraY) {
        // Dash lengths and stroke width are fractions of the view width, so they look the same on
        // any screen.
        linePaint.setStrokeWidth(viewWidth * 0.0015f);
        linePaint.setPathEffect(new DashPathEffect(new float[]{viewWidth * 0.01f, viewWidth * 0.02f}, 0));
        for (int i = 0, size = victims.length; i < size; i++) {
            if (victims[i].gone) continue;
            float victimX = victims[i].x - cameraX;
            float victimY = victims[i].y - cameraY;
            linePaint.setColor(victims[i].color);
            // A dashed line to the hole marks the victims the hole can eat, using the same
            // holeSize >= value test as checkVictimCollisions.
            if (MainActivity.holeSize >= victims[i].value) {
                canvas.drawLine(victimX, victimY, blackHole.x - cameraX, blackHole.y - cameraY, linePaint);
            }
            canvas.drawCircle(victimX, victimY, sizeToRadius(victims[i].value), linePaint);
            textPaint.setColor(getResources().getColor(R.color.white));
            textPaint.setTextSize(sizeToRadius(victims[i].value) * 0.7f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textBuilder.setLength(0);
            // Large values are shortened with two decimals: 1234.5 gives 1234.5 / 1000 × 100 =
            // 123.45, rounded to 123, shown as 1.23K.
            if (victims[i].value >= 1000000) {
                textBuilder.append(Math.round(victims[i].value / 1000000.0f * 100.0f) / 100.0f).append("M");
            } else if (victims[i].value >= 1000) {
                textBuilder.append(Math.round(victims[i].value / 1000.0f * 100.0f) / 100.0f).append("K");
            } else textBuilder.append(victims[i].value);
            // The baseline is lowered by a third of the radius so the text sits roughly at the
            // circle's centre.
            canvas.drawText(textBuilder.toString(), victimX, victimY + sizeToRadius(victims[i].value) / 3.0f, textPaint);
        }
        for (int i = 0, size = victims.length; i < size; i++) {
            // Only eaten victims that still have popup frames; updateVictims keeps them still
            // while this pass counts down.
            if (victims[i].gone == false || victims[i].popupFrames <= 0) continue;
            textPaint.setColor(getResources().getColor(R.color.gold));
            outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
            outlinePaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Full opacity for the first 50 frames, then alpha = frames × 255 / 100: 49 frames
            // left gives 124, falling to 2 on the last frame.
            if (victims[i].popupFrames < 50) {
                outlinePaint.setAlpha((int) (victims[i].popupFrames * 255 / 100.0f));
                textPaint.setAlpha((int) (victims[i].popupFrames * 255 / 100.0f));
            }
            textBuilder.setLength(0);
            textBuilder.append(context.getString(R.string.score)).append(" +").append(Math.round(victims[i].value));
            // The thick black outline stroke is drawn first and the fill goes over it, which gives
            // outlined text.
            canvas.drawText(textBuilder.toString(), victims[i].x - cameraX, victims[i].y - cameraY, outlinePaint);
            canvas.drawText(textBuilder.toString(), victims[i].x - cameraX, victims[i].y - cameraY, textPaint);
            // Both paints are shared with every other text draw, so the alpha is restored straight
            // away.
            outlinePaint.setAlpha(255);
            textPaint.setAlpha(255);
            // Popups count drawn frames, so their length follows the frame rate, and they don't
            // count down during passes that get no canvas.
            victims[i].popupFrames--;
        }
    }

    /**
     * Draws the current rotation frame centred on the hole's screen position, which is always the
     * view's centre because the camera follows the hole. The hole's size is then written on top,
     * in the same K and M format as the victims' values.
     */
    void drawHole(Canvas canvas, float cameraX, float cameraY) {
        float heroX = blackHole.x - cameraX;
        float heroY = blackHole.y - cameraY;
        // A new game's first frames may come before rescaleSprites has made the sprite.
        if (heroFrames[spriteFrame] != null) {
            canvas.drawBitmap(heroFrames[spriteFrame],
                    heroX - heroFrames[spriteFrame].getWidth() / 2.0f,
                    heroY - heroFrames[spriteFrame].getHeight() / 2.0f,
                    null);
        }
        // Advances even when no frame was drawn, cycling 0 to 4, so the hole makes a full turn
        // every five frames.
        spriteFrame = ++spriteFrame % 5;
        textPaint.setColor(getResources().getColor(R.color.white));
        textPaint.setTextSize(sizeToRadius(MainActivity.holeSize) * 0.6f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textBuilder.setLength(0);
        if (MainActivity.holeSize >= 1000000) {
            textBuilder.append(Math.round(MainActivity.holeSize / 1000000.0f * 100.0f) / 100.0f).append("M");
        } else if (MainActivity.holeSize >= 1000) {
            textBuilder.append(Math.round(MainActivity.holeSize / 1000.0f * 100.0f) / 100.0f).append("K");
        } else {
            textBuilder.append(MainActivity.holeSize);
        }
        canvas.drawText(textBuilder.toString(), heroX, heroY + sizeToRadius(MainActivity.holeSize) / 3.0f, textPaint);
    }

    /**
     * Draws each uncollected pickup with the item frame for its size, then a size popup for each
     * pickup the hole has taken. Pickups dropped for leaving range are also marked collected but
     * have 0 popup frames, so they show no popup.
     */
    void drawPickups(Canvas canvas, float cameraX, float cameraY) {
        for (int i = 0, size = pickups.length; i < size; i++) {
            if (pickups[i].collected) continue;
            float pickupX = pickups[i].x - cameraX;
            float pickupY = pickups[i].y - cameraY;
            // Sizes always come from nextInt(5) + 1, so each case maps size s to itemFrames[s -
            // 1].
            switch (pickups[i].size) {
                case 1: {
                    canvas.drawBitmap(itemFrames[0],
                            pickupX - itemFrames[0].getWidth() / 2.0f,
                            pickupY - itemFrames[0].getHeight() / 2.0f, null);
                    break;
                }
                case 2: {
                    canvas.drawBitmap(itemFrames[1],
                            pickupX - itemFrames[1].getWidth() / 2.0f,
                            pickupY - itemFrames[1].getHeight() / 2.0f, null);
                    break;
                }
                case 3: {
                    canvas.drawBitmap(itemFrames[2],
                            pickupX - itemFrames[2].getWidth() / 2.0f,
                            pickupY - itemFrames[2].getHeight() / 2.0f, null);
                    break;
                }
                case 4: {
                    canvas.drawBitmap(itemFrames[3],
                            pickupX - itemFrames[3].getWidth() / 2.0f,
                            pickupY - itemFrames[3].getHeight() / 2.0f, null);
                    break;
                }
                case 5: {
                    canvas.drawBitmap(itemFrames[4],
                            pickupX - itemFrames[4].getWidth() / 2.0f,
                            pickupY - itemFrames[4].getHeight() / 2.0f, null);
                    break;
                }
            }
        }
        for (int i = 0, size = pickups.length; i < size; i++) {
            if (pickups[i].collected && pickups[i].popupFrames > 0) {
                textPaint.setColor(getResources().getColor(R.color.white));
                outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
                textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
                outlinePaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextAlign(Paint.Align.CENTER);
                // Same fade as the victim popups: full opacity until 50 frames remain, then
                // proportional to the frames left.
                if (pickups[i].popupFrames < 50) {
                    outlinePaint.setAlpha((int) (pickups[i].popupFrames * 255 / 100.0f));
                    textPaint.setAlpha((int) (pickups[i].popupFrames * 255 / 100.0f));
                }
                textBuilder.setLength(0);
                textBuilder.append(context.getString(R.string.size)).append(" +").append(pickups[i].size * 0.1f);
                canvas.drawText(textBuilder.toString(), pickups[i].x - cameraX, pickups[i].y - cameraY, outlinePaint);
                canvas.drawText(textBuilder.toString(), pickups[i].x - cameraX, pickups[i].y - cameraY, textPaint);
                outlinePaint.setAlpha(255);
                textPaint.setAlpha(255);
                pickups[i].popupFrames--;
            }
        }
    }


    /**
     * Draws the text overlays in screen coordinates, so the camera doesn't affect them: high score
     * at top left in gold, current score at top right in white, and the hole's size at bottom
     * centre. While no game is running, the instructions are drawn above the size. Each string is
     * drawn twice, black stroke first and then fill.
     */
    void drawHud(Canvas canvas) {
        textPaint.setColor(getResources().getColor(R.color.gold));
        outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
        outlinePaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textBuilder.setLength(0);
        // Same K and M shortening with two decimals as the world labels.
        if (MainActivity.highScore >= 1000000) {
            textBuilder.append(context.getString(R.string.high_score)).append(Math.round(MainActivity.highScore / 1000000.0f * 100.0f) / 100.0f).append("M");
        } else if (MainActivity.highScore >= 1000) {
            textBuilder.append(context.getString(R.string.high_score)).append(Math.round(MainActivity.highScore / 1000.0f * 100.0f) / 100.0f).append("K");
        } else {
            textBuilder.append(context.getString(R.string.high_score)).append(" ").append(MainActivity.highScore);
        }
        canvas.drawText(textBuilder.toString(), viewWidth * 0.05f, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f, outlinePaint);
        canvas.drawText(textBuilder.toString(), viewWidth * 0.05f, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f, textPaint);
        textPaint.setColor(getResources().getColor(R.color.white));

        outlinePaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textBuilder.setLength(0);
        if (score >= 1000000) {
            textBuilder.append(Math.round(score / 1000000.0f * 100.0f) / 100.0f).append("M");
        } else if (score >= 1000) {
            textBuilder.append(Math.round(score / 1000.0f * 100.0f) / 100.0f).append("K");
        } else {
            textBuilder.append(score);
        }
        canvas.drawText(textBuilder.toString(), viewWidth * 0.95f, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f, outlinePaint);
        canvas.drawText(textBuilder.toString(), viewWidth * 0.95f, getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f, textPaint);

        // Shown before the first game and after each game over, together with the start button.
        if (started == false) {
            outlinePaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textBuilder.setLength(0);
            textBuilder.append(context.getString(R.string.how_to));
            canvas.drawText(textBuilder.toString(),
                    viewWidth / 2.0f,
                    viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 8.0f,
                    outlinePaint);
            canvas.drawText(textBuilder.toString(),
                    viewWidth / 2.0f,
                    viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 8.0f,
                    textPaint);
            // The second instruction line uses 80 percent type and sits 1.5 font sizes below the
            // first.
            outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8f);
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8f);
            textBuilder.setLength(0);
            textBuilder.append(context.getString(R.string.how_to_detail));
            canvas.drawText(textBuilder.toString(),
                    viewWidth / 2.0f,
                    viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 6.5f,
                    outlinePaint);
            canvas.drawText(textBuilder.toString(),
                    viewWidth / 2.0f,
                    viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 6.5f,
                    textPaint);
        }

        textPaint.setColor(getResources().getColor(R.color.gold));
        outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
        outlinePaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textBuilder.setLength(0);
        textBuilder.append(context.getString(R.string.size)).append(" : ").append(MainActivity.holeSize);
        canvas.drawText(textBuilder.toString(),
                viewWidth / 2.0f,
                viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.2f,
                outlinePaint);
        canvas.drawText(textBuilder.toString(),
                viewWidth / 2.0f,
                viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.2f,
                textPaint);
    }

    /**
     * Plays a short marker animation at the world point last tapped, so it stays fixed on the
     * ground while the camera moves. flashTimer values 30 to 24 show the smallest frame, each
     * lower band of six shows a larger one, and 0 to 5 show the largest; below 0 nothing is drawn.
     */
    void drawTapFeedback(Canvas canvas, float cameraX, float cameraY) {
        if (flashTimer <= 30 && flashTimer >= 0) {
            if (flashTimer < 6) {
                canvas.drawBitmap(targetFrames[4],
                        target.x - cameraX - targetFrames[4].getWidth() / 2.0f,
                        target.y - cameraY - targetFrames[4].getHeight() / 2.0f,
                        null);
            } else if (flashTimer < 12) {
                canvas.drawBitmap(targetFrames[3],
                        target.x - cameraX - targetFrames[3].getWidth() / 2.0f,
                        target.y - cameraY - targetFrames[3].getHeight() / 2.0f,
                        null);
            } else if (flashTimer < 18) {
                canvas.drawBitmap(targetFrames[2],
                        target.x - cameraX - targetFrames[2].getWidth() / 2.0f,
                        target.y - cameraY - targetFrames[2].getHeight() / 2.0f,
                        null);
            } else if (flashTimer < 24) {
                canvas.drawBitmap(targetFrames[1],
                        target.x - cameraX - targetFrames[1].getWidth() / 2.0f,
                        target.y - cameraY - targetFrames[1].getHeight() / 2.0f,
                        null);
            } else if (flashTimer <= 30) {
                canvas.drawBitmap(targetFrames[0],
                        target.x - cameraX - targetFrames[0].getWidth() / 2.0f,
                        target.y - cameraY - targetFrames[0].getHeight() / 2.0f,
                        null);
            }
            flashTimer--;
        }
    }

    /**
     * Zoom-out sits at 10 percent across and zoom-in at 90 percent, both centred at 95 percent
     * down; the hit boxes in onTouchEvent start from these same centre points.
     */
    void drawZoomButtons(Canvas canvas) {
        canvas.drawBitmap(zoomOutButton,
                viewWidth * 0.1f - zoomOutButton.getWidth() / 2.0f,
                viewHeight * 0.95f - zoomOutButton.getHeight() / 2.0f,
                null);
        canvas.drawBitmap(zoomInButton,
                viewWidth * 0.9f - zoomInButton.getWidth() / 2.0f,
                viewHeight * 0.95f - zoomInButton.getHeight() / 2.0f,
                null);
    }

    /**
     * Euclidean distance in world pixels.
     */
    float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * Turns a game size into an on-screen radius: 3 percent of the view width plus 0.01 percent
     * per size unit, divided by zoomScale. With viewWidth 1000, size 10 and zoom 1 that is 1000 ×
     * 0.031 = 31 pixels, and zoom 2 halves it to 15.5. The hole, the victims and the pickup box
     * all use it, so zoom affects them alike.
     */
    float sizeToRadius(float size) {
        return viewWidth * ((size * 0.0001f) + 0.03f) / MainActivity.zoomScale;
    }

    /**
     * Replaces all five victims when a world is built. Each victim gets a random point in a box
     * three views wide and three high, centred on the hole. A point that falls inside the visible
     * view leaves that slot empty (gone) instead, so nothing appears in sight, and spawnVictim
     * later fills the slot at an edge. Sizes use the same bands as spawnVictim, and both
     * directions are random.
     */
    void spawnVictims() {
        for (int i = 0, size = victims.length; i < size; i++) {
            victims[i] = new Prey();
            float visibleLeft = blackHole.x - viewWidth / 2.0f;
            float visibleTop = blackHole.y - viewHeight / 2.0f;
            float visibleRight = blackHole.x + viewWidth / 2.0f;
            float visibleBottom = blackHole.y + viewHeight / 2.0f;
            float startX = blackHole.x - (viewWidth * 1.50f) + random.nextInt(viewWidth * 3);
            float startY = blackHole.y - (viewHeight * 1.50f) + random.nextInt(viewHeight * 3);
            if (pointInRect(visibleLeft, visibleTop, visibleRight, visibleBottom, startX, startY)) {
                victims[i].gone = true;
                continue;
            }
            victims[i].x = startX;
            victims[i].y = startY;
            float sizeValue = 0;
            int sizeRandom = random.nextInt(100);
            if (sizeRandom <= 5) {
                sizeValue = MainActivity.holeSize + 50 + random.nextInt(200);
            } else if (sizeRandom > 50) {
                sizeValue = random.nextInt((int) MainActivity.holeSize) + 1;
            } else {
                sizeValue = MainActivity.holeSize + random.nextInt(50);
            }
            victims[i].value = Math.round((sizeValue + random.nextFloat() + 0.1f) * 10.0f) / 10.0f;
            victims[i].speedX = (random.nextInt(4) + 1) * 0.00055f * viewHeight;
            victims[i].speedY = (random.nextInt(4) + 1) * 0.00055f * viewHeight;
            victims[i].angle = 0.0;
            victims[i].frameX = 0;
            victims[i].frameY = 0;
            victims[i].movingLeft = random.nextBoolean();
            victims[i].movingUp = random.nextBoolean();
            victims[i].life = 100;
            victims[i].color = Color.parseColor(colorHexes[random.nextInt(colorHexes.length)]);
            victims[i].gone = false;
            victims[i].popupFrames = 0;
        }
    }

    /**
     * Puts a new hole at the world point (half view width, half view height), so the camera starts
     * at (0, 0); angle 0 faces right.
     */
    void resetHole() {
        blackHole = new BlackHole();
        blackHole.x = viewWidth / 2.0f;
        blackHole.y = viewHeight / 2.0f;
        blackHole.angle = 0.0;
    }

    /**
     * A touch-down on a zoom button changes MainActivity.zoomScale and rebuilds the hole's sprite.
     * While a game runs, any other touch-down sets the steering point, the tap marker and fast
     * mode; before a game, a tap on the start button builds a new world. Moves update the steering
     * point unless the finger is over a button, and lifting the finger ends fast mode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The buttons are made by the loader, so touches are let go until it is done.
        if (ready == false) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The hit box reaches one button size left of and above the drawn centre, and two
                // sizes right of and below it.
                if (pointInRect(viewWidth * 0.10f - zoomOutButton.getWidth(),
                        viewHeight * 0.95f - zoomOutButton.getHeight(),
                        viewWidth * 0.10f + zoomOutButton.getWidth() * 2.0f,
                        viewHeight * 0.95f + zoomOutButton.getHeight() * 2.0f,
                        event.getX(),
                        event.getY())) {
                    // Doubling halves every radius. If the hole's radius would fall below 1
                    // percent of the view width, rescaleSprites pulls zoomScale back: with
                    // viewWidth 1000 and size 10, zoom 4 gives a radius of 7.75, so zoom is set to
                    // 3.1.
                    MainActivity.zoomScale = MainActivity.zoomScale * 2.0f;
                } else if (pointInRect(viewWidth * 0.90f - zoomInButton.getWidth(),
                        viewHeight * 0.95f - zoomInButton.getHeight(),
                        viewWidth * 0.90f + zoomInButton.getWidth() * 2.0f,
                        viewHeight * 0.95f + zoomInButton.getHeight() * 2.0f,
                        event.getX(),
                        event.getY())) {
                    // Halving stops at 1: a zoom of 1.5 would give 0.75, so it becomes 1 instead.
                    // rescaleSprites can raise it again once the hole's radius would pass 30
                    // percent of the view width.
                    if (!(MainActivity.zoomScale / 2.0f >= 1.0f)) {
                        MainActivity.zoomScale = 1.0f;
                    } else {
                        MainActivity.zoomScale = MainActivity.zoomScale / 2.0f;
                    }
                } else {
                    touchX = event.getX();
                    touchY = event.getY();
                    if (started) {
                        flashTimer = 30;
                        // The screen point plus the camera corner gives the tap's world point,
                        // where the marker stays while the hole moves.
                        target.x = blackHole.x - viewWidth / 2.0f + touchX;
                        target.y = blackHole.y - viewHeight / 2.0f + touchY;
                        dragging = true;
                    } else {
                        // The tap area is exactly the start button's drawn rectangle, centred in
                        // the view.
                        if (pointInRect((viewWidth - startButton.getWidth()) / 2.0f,
                                (viewHeight - startButton.getHeight()) / 2.0f,
                                (viewWidth + startButton.getWidth()) / 2.0f,
                                (viewHeight + startButton.getHeight()) / 2.0f,
                                touchX,
                                touchY)) {
                            // Order matters: the hole is reset first because pickups and victims
                            // are placed relative to it. The holder lock keeps the game thread
                            // from stepping through them half made.
                            synchronized (holder) {
                                started = true;
                                score = 0;
                                resetCount = 0;
                                resetHole();
                                rescaleSprites();
                                spawnPickups();
                                spawnVictims();
                            }
                        }
                    }
                    // Returns here so that start taps and steering taps skip the sprite rebuild
                    // below, which only zoom taps need.
                    return true;
                }
                // Reached only from the zoom buttons; the new zoomScale changes the hole's radius,
                // so the sprite is rebuilt and the zoom limits are applied again.
                rescaleSprites();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Before a game the flag is never set, so it is left alone.
                if (started) dragging = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Same hit boxes as on touch-down, so a finger sliding over a button leaves the
                // steering point where it was.
                if (pointInRect(viewWidth * 0.10f - zoomOutButton.getWidth(),
                        viewHeight * 0.95f - zoomOutButton.getHeight(),
                        viewWidth * 0.10f + zoomOutButton.getWidth() * 2.0f,
                        viewHeight * 0.95f + zoomOutButton.getHeight() * 2.0f,
                        event.getX(),
                        event.getY())) break;
                if (pointInRect(viewWidth * 0.90f - zoomInButton.getWidth(),
                        viewHeight * 0.95f - zoomInButton.getHeight(),
                        viewWidth * 0.90f + zoomInButton.getWidth() * 2.0f,
                        viewHeight * 0.95f + zoomInButton.getHeight() * 2.0f,
                        event.getX(),
                        event.getY())) break;
                // Only the steering point follows the finger; the tap marker stays where the
                // finger went down.
                touchX = event.getX();
                touchY = event.getY();
                break;
            }
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Re-reads the view size whenever window focus changes.
        super.onWindowFocusChanged(hasFocus);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    /**
     * Replaces all 15 pickups at random whole-pixel points inside the visible view, so a new game
     * starts with items within reach; slots freed later are refilled at the edges by spawnPickup.
     */
    void spawnPickups() {
        for (int i = 0, size = pickups.length; i < size; i++) {
            pickups[i] = new Pickup();
            pickups[i].x = (int) (blackHole.x - viewWidth / 2.0f + random.nextInt(viewWidth));
            pickups[i].y = (int) (blackHole.y - viewHeight / 2.0f + random.nextInt(viewHeight));
            pickups[i].size = random.nextInt(5) + 1;
            pickups[i].collected = false;
            pickups[i].popupFrames = 0;
        }
    }

    /**
     * Builds the shared paints once, on the UI thread after loading, using IntroActivity.typeface
     * for text. The draw methods change size, colour, alignment and alpha on these paints every
     * frame, so each text draw sets what it needs first. outlinePaint is the 8-pixel black stroke
     * drawn under every string.
     */
    void initPaints() {
        Typeface typeface = IntroActivity.typeface;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.white));
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(getResources().getColor(R.color.black));
        outlinePaint.setTypeface(typeface);
        outlinePaint.setTextAlign(Paint.Align.CENTER);
        outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(8.0f);

        goldPaint = new Paint();
        goldPaint.setAntiAlias(true);
        goldPaint.setColor(getResources().getColor(R.color.gold));

        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setColor(getResources().getColor(R.color.pomeGranate));

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
    }

    /**
     * Strict test: circles that only touch, with the distance equal to the sum of the radii, don't
     * count as overlapping.
     */
    boolean circleOverlaps(float radius1, float x1, float y1, float radius2, float x2, float y2) {
        return distance(x1, y1, x2, y2) < radius1 + radius2;
    }

    /**
     * Game loop on its own thread, running until MainActivity.running becomes false. On each pass
     * where the view is ready, not paused and the surface is valid, it locks a canvas; then, under
     * the holder lock, it spawns, moves, updates, checks collisions and draws. Speeds and timers
     * count passes, not elapsed time, so the game's pace follows the frame rate.
     */
    @Override
    public void run() {
        while (MainActivity.running) {
            Canvas canvas = null;
            try {
                if (ready && paused == false && holder.getSurface().isValid()) {
                    // Hardware canvases are available from API 26 on; older devices use the
                    // software lock.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        canvas = holder.lockHardwareCanvas();
                    } else {
                        canvas = holder.lockCanvas();
                    }
                    synchronized (holder) {
                        spawnPickup();
                        spawnVictim();
                        // Before a game starts, victims and pickups still move and respawn around
                        // the hole, but the hole stays still and nothing can be eaten.
                        if (started) moveHole();
                        updatePickups();
                        updateVictims();
                        if (started) {
                            checkPickupCollisions();
                            checkVictimCollisions();
                        }
                        // Updates still run when no canvas was given, so the world moves on for
                        // that pass without a drawn frame.
                        if (canvas != null) {
                            drawFrame(canvas);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posting in finally hands the canvas back even after an exception, which the next
                // lock needs.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    boolean pointInRect(float left, float top, float right, float bottom, float x, float y) {
        if (left < right && top < bottom) {
            return x >= left && x < right && y >= top && y < bottom;
        }
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (width > 0 && height > 0) {
            viewWidth = width;
            viewHeight = height;
        }
    }

    /**
     * Reads the size first, because the loader scales every bitmap from viewWidth. The game thread
     * idles until the loader sets ready.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        viewWidth = getWidth();
        viewHeight = getHeight();
        if (firstCreate) {
            new AssetLoader().execute();
            gameThread = new Thread(this);
            gameThread.start();
            firstCreate = false;
        }
    }

    /**
     * Nothing is stopped here: the game loop checks the surface's validity on every pass and idles
     * until a new surface arrives.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Rebuilds the hole's rotation frames on a new thread, keeping the bitmap work off the
     * caller's thread. It first clamps zoomScale so the hole's radius stays between 1 and 30
     * percent of the view width, then scales hero to a square three radii wide and rotates it into
     * five frames. Calls can overlap; each one publishes its own complete array.
     */
    void rescaleSprites() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                float heroSize = sizeToRadius(MainActivity.holeSize);
                if (heroSize < viewWidth * 0.01f) {
                    // Sets zoomScale so that sizeToRadius gives exactly 1 percent of the width:
                    // with viewWidth 1000 and size 10, a radius of 7.75 at zoom 4 becomes zoom 31
                    // / 10 = 3.1 and a radius of 10.
                    MainActivity.zoomScale = (viewWidth * ((MainActivity.holeSize * 0.0001f) + 0.03f)) / (viewWidth * 0.01f);
                }
                heroSize = sizeToRadius(MainActivity.holeSize);
                // The upper limit works the same way: above 30 percent, zoomScale is raised until
                // the radius is exactly 30 percent.
                if (heroSize > viewWidth * 0.30f) {
                    MainActivity.zoomScale = (viewWidth * ((MainActivity.holeSize * 0.0001f) + 0.03f)) / (viewWidth * 0.30f);
                }

                // The side is three radii, 1.5 times the hole's diameter; a 31-pixel radius gives
                // 93 pixels.
                int size = (int) (sizeToRadius(MainActivity.holeSize) * 3.0f);
                Bitmap base = Bitmap.createScaledBitmap(hero, size, size, true);
                Bitmap[] frames = new Bitmap[5];
                for (int i = 0; i < 5; i++) {
                    Matrix matrix = new Matrix();
                    // Rotates about the bitmap's centre; a rotated bitmap's bounding box can be
                    // larger than the base, so drawHole centres each frame on that frame's own
                    // size.
                    matrix.preRotate(i * 72, base.getWidth() / 2.0F, base.getHeight() / 2.0F);
                    frames[i] = Bitmap.createBitmap(base, 0, 0, base.getWidth(), base.getHeight(), matrix, true);
                }
                // Handed over whole under the holder lock, so a frame never draws a half-made set.
                synchronized (holder) {
                    heroFrames = frames;
                }
            }
        }).start();
    }

    /**
     * Loads and scales every bitmap off the UI thread, sizing each from viewWidth, so the view
     * needs a width before this starts. onPreExecute allocates the frame arrays on the UI thread
     * first; onPostExecute, back on the UI thread, builds the paints and the first world and sets
     * ready. Each of the three steps does nothing if MainActivity.running is false or loading has
     * already finished.
     */
    class AssetLoader extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (MainActivity.running && ready == false) {
                ///////////// 배경 ///////////////
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 1 decodes at full resolution, with no subsampling.
                options.inSampleSize = 1;
                Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.background, options);
                if (sourceBitmap != null) {
                    // Scaled to a square of the view width, the tile size drawBackground expects;
                    // the RGB_565 copy drops alpha and uses two bytes per pixel instead of four.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, viewWidth, viewWidth, true);
                    background = scaledBitmap.copy(Bitmap.Config.RGB_565, true);
                    sourceBitmap.recycle();
                    System.gc();
                }

                ///////////// 주인공 ///////////////
                sourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hero, options);
                if (sourceBitmap != null) {
                    int newHorizontalSize, newVerticalSize;
                    newHorizontalSize = (int) (viewWidth / 2.0f);
                    // Keeps the aspect ratio: height ÷ (width ÷ target width). An 800 × 400 source
                    // with viewWidth 1080 gives 540 × 270.
                    newVerticalSize = (int) (sourceBitmap.getHeight() / (sourceBitmap.getWidth() / (viewWidth / 2.0f)));
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newHorizontalSize, newVerticalSize, true);
                    hero = scaledBitmap;
                    // createScaledBitmap can return the source itself when no scaling is needed,
                    // so the source is recycled only when a separate bitmap came back.
                    if (sourceBitmap.isRecycled() == false) {
                        if (sourceBitmap != hero) {
                            sourceBitmap.recycle();
                        }
                    }
                    System.gc();
                }

                ///////////// 아이템 ///////////////
                sourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.item, options);
                if (sourceBitmap != null) {
                    for (int i = 0; i < 5; i++) {
                        int newFragmentWidth, newFragmentHeight;
                        // Item i is scaled to 4 percent of the source plus 1.5 percent per step:
                        // 4, 5.5, 7, 8.5 and 10 percent.
                        newFragmentWidth = (int) (sourceBitmap.getWidth() * (0.04f + i * 0.015f));
                        newFragmentHeight = (int) (sourceBitmap.getHeight() * (0.04f + i * 0.015f));
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newFragmentWidth, newFragmentHeight, true);
                        itemFrames[i] = scaledBitmap.copy(scaledBitmap.getConfig(), true);
                    }
                    sourceBitmap.recycle();
                    System.gc();
                }

                ///////////// 조준 ///////////////
                sourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.target, options);
                if (sourceBitmap != null) {
                    for (int i = 0; i < 5; i++) {
                        int newFragmentWidth, newFragmentHeight;
                        // Marker frames are 6, 8, 10, 12 and 14 percent of the source image.
                        newFragmentWidth = (int) (sourceBitmap.getWidth() * (0.06f + i * 0.02f));
                        newFragmentHeight = (int) (sourceBitmap.getHeight() * (0.06f + i * 0.02f));
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newFragmentWidth, newFragmentHeight, true);
                        targetFrames[i] = scaledBitmap.copy(scaledBitmap.getConfig(), true);
                    }
                    sourceBitmap.recycle();
                    System.gc();
                }

                /////////// 시작버튼 //////////////
                sourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.start_button, options);
                if (sourceBitmap != null) {
                    int newHorizontalSize, newVerticalSize;
                    // Half the view width, with the aspect ratio kept as for the hero.
                    newHorizontalSize = (int) (viewWidth / 2.0f);
                    newVerticalSize = (int) (sourceBitmap.getHeight() / (sourceBitmap.getWidth() / (viewWidth / 2.0f)));
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newHorizontalSize, newVerticalSize, true);
                    startButton = scaledBitmap;
                    if (sourceBitmap.isRecycled() == false) {
                        if (sourceBitmap != startButton) {
                            sourceBitmap.recycle();
                        }
                    }
                    System.gc();
                }

                ////////// 축소버튼 //////////////
                sourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_out, options);
                if (sourceBitmap != null) {
                    int newHorizontalSize, newVerticalSize;
                    // One tenth of the view width, with the aspect ratio kept.
                    newHorizontalSize = (int) (viewWidth / 10.0f);
                    newVerticalSize = (int) (sourceBitmap.getHeight() / (sourceBitmap.getWidth() / (viewWidth / 10.0f)));
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newHorizontalSize, newVerticalSize, true);
                    zoomOutButton = scaledBitmap;
                    if (sourceBitmap.isRecycled() == false) {
                        if (sourceBitmap != zoomOutButton) {
                            sourceBitmap.recycle();
                        }
                    }
                    System.gc();
                }

                ///////////// 확대버튼 ///////////////
                sourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_in, options);
                if (sourceBitmap != null) {
                    int newHorizontalSize, newVerticalSize;
                    newHorizontalSize = (int) (viewWidth / 10.0f);
                    newVerticalSize = (int) (sourceBitmap.getHeight() / (sourceBitmap.getWidth() / (viewWidth / 10.0f)));
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newHorizontalSize, newVerticalSize, true);
                    zoomInButton = scaledBitmap;
                    if (sourceBitmap.isRecycled() == false) {
                        if (sourceBitmap != zoomInButton) {
                            sourceBitmap.recycle();
                        }
                    }
                    System.gc();
                }

                ////////////// 로딩 완료 대기 (최대 10초) /////////////////
                int count = 0;
                // Waits in one-second steps until IntroActivity.loadingStage reaches 3, for at
                // most ten steps; count rises in finally, so an interrupted sleep still counts
                // toward the limit.
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        count++;
                    }
                    if (IntroActivity.loadingStage == 3 || count == 10) {
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            if (MainActivity.running && ready == false) {
                // Allocated here so doInBackground can fill them; heroFrames stays empty until
                // rescaleSprites fills it.
                heroFrames = new Bitmap[5];
                targetFrames = new Bitmap[5];
                itemFrames = new Bitmap[5];
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (MainActivity.running && ready == false) {
                // The paints come first and then the hole, because pickups and victims are placed
                // around the hole's position.
                initPaints();
                resetHole();
                spawnPickups();
                spawnVictims();
                started = false;
                // Set last: the game loop and the touch handler start work only once every bitmap,
                // paint and world array exists.
                ready = true;
                // Runs on the UI thread, which the static loading view requires.
                MainActivity.loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Starts the looping music right away and loads nine effects into a SoundPool: eight pickup
     * sounds and the hit sound.
     */
    void initSounds() {
        musicPlayer = MediaPlayer.create(context, R.raw.morning_snowflake);
        musicPlayer.setVolume(1.0f, 1.0f);
        musicPlayer.setLooping(true);
        musicPlayer.start();

        // Up to ten effects can play at once, on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundIds = new int[8];
        soundIds[0] = soundPool.load(context, R.raw.item_00, 1);
        soundIds[1] = soundPool.load(context, R.raw.item_01, 1);
        soundIds[2] = soundPool.load(context, R.raw.item_02, 1);
        soundIds[3] = soundPool.load(context, R.raw.item_03, 1);
        soundIds[4] = soundPool.load(context, R.raw.item_04, 1);
        soundIds[5] = soundPool.load(context, R.raw.item_05, 1);
        soundIds[6] = soundPool.load(context, R.raw.item_06, 1);
        soundIds[7] = soundPool.load(context, R.raw.item_07, 1);

        hitSoundId = soundPool.load(context, R.raw.blackhole_hit, 1);
    }

    /**
     * Moves each victim one step per pass, and handles victims that leave range or have been
     * eaten. Victims showing a popup are skipped, so the popup stays where they were eaten. Each
     * axis has its own speed, direction and frame counter; every 100 frames on an axis the speed
     * is re-rolled and the direction may flip.
     */
    void updateVictims() {
        for (int i = 0, size = victims.length; i < size; i++) {
            if (victims[i].popupFrames > 0) continue;
            float oldX = victims[i].x;
            float oldY = victims[i].y;
            if (victims[i].movingLeft) {
                victims[i].x -= victims[i].speedX;
                victims[i].frameX++;
                if (victims[i].frameX >= 100) {
                    victims[i].speedX = (random.nextInt(4) + 1) * 0.00055f * viewHeight;
                    // Direction changes depend on the heading of the last step, the atan2 of the
                    // move in screen coordinates (y pointing down). Horizontal direction may flip
                    // only while vertical motion is larger: moving left at 1.1 and up at 3.3 gives
                    // atan2(-3.3, -1.1) ≈ -108 degrees, which lies inside -135 to 135, so
                    // movingLeft is re-rolled.
                    if (Math.toDegrees(victims[i].angle) > -135 && Math.toDegrees(victims[i].angle) < 135) {
                        victims[i].movingLeft = random.nextBoolean();
                    }
                    victims[i].frameX = 0;
                }
            } else {
                victims[i].x += victims[i].speedX;
                victims[i].frameX++;
                if (victims[i].frameX >= 100) {
                    victims[i].speedX = (random.nextInt(4) + 1) * 0.00055f * viewHeight;
                    // When moving right, a heading more than 45 degrees from horizontal means
                    // vertical motion is larger, so movingLeft is re-rolled.
                    if (Math.toDegrees(victims[i].angle) < -45 || Math.toDegrees(victims[i].angle) > 45) {
                        victims[i].movingLeft = random.nextBoolean();
                    }
                    victims[i].frameX = 0;
                }
            }
            if (victims[i].movingUp) {
                victims[i].y -= victims[i].speedY;
                victims[i].frameY++;
                if (victims[i].frameY >= 100) {
                    victims[i].speedY = (random.nextInt(4) + 1) * 0.00055f * viewHeight;
                    // Vertical direction may flip only while horizontal motion is larger. The
                    // -108-degree heading above is neither below -135 nor above -45, so movingUp
                    // keeps its value.
                    if (Math.toDegrees(victims[i].angle) < -135 || Math.toDegrees(victims[i].angle) > -45) {
                        victims[i].movingUp = random.nextBoolean();
                    }
                    victims[i].frameY = 0;
                }
            } else {
                victims[i].y += victims[i].speedY;
                victims[i].frameY++;
                if (victims[i].frameY >= 100) {
                    victims[i].speedY = (random.nextInt(4) + 1) * 0.00055f * viewHeight;
                    // When moving down, movingUp is likewise re-rolled only while the heading is
                    // within 45 degrees of horizontal.
                    if (Math.toDegrees(victims[i].angle) < 45 || Math.toDegrees(victims[i].angle) > 135) {
                        victims[i].movingUp = random.nextBoolean();
                    }
                    victims[i].frameY = 0;
                }
            }
            // Kept for the direction checks on later passes.
            victims[i].angle = Math.atan2(victims[i].y - oldY, victims[i].x - oldX);
            // Leaving the box one view width and one view height around the hole removes the
            // victim without score, which frees its slot for spawnVictim.
            if ((victims[i].x < blackHole.x - viewWidth) ||
                    (victims[i].x > blackHole.x + viewWidth) ||
                    (victims[i].y < blackHole.y - viewHeight) ||
                    (victims[i].y > blackHole.y + viewHeight)) {
                victims[i].gone = true;
            }
            // A victim set to life 0 by checkVictimCollisions on the last pass is scored here with
            // its value rounded, so 7.5 adds 8. Its 100 popup frames then start, and the slot
            // stays blocked until they end.
            if (victims[i].gone == false && victims[i].life <= 0) {
                victims[i].popupFrames = 100;
                score += Math.round(victims[i].value);
                if (score > MainActivity.highScore) {
                    MainActivity.highScore = score;
                }
                victims[i].gone = true;
            }
        }
    }

    /**
     * Steers toward the last touch point measured from the screen centre, where the hole is always
     * drawn. Speed is 0.3 percent of the view height per pass, doubled while a finger is down; on
     * a 2000-pixel-tall view that is 6 or 12 pixels per pass.
     */
    void moveHole() {
        double heroSpeed;
        // The heading keeps the last touch after the finger lifts, so the hole carries on that
        // way; a touch exactly at the centre gives atan2(0, 0) = 0, heading right.
        blackHole.angle = Math.atan2(touchY - viewHeight / 2.0f, touchX - viewWidth / 2.0f);
        if (dragging) {
            heroSpeed = viewHeight * 0.006f;
        } else {
            heroSpeed = viewHeight * 0.003f;
        }
        blackHole.x += heroSpeed * Math.cos(blackHole.angle);
        blackHole.y += heroSpeed * Math.sin(blackHole.angle);
    }

    /**
     * Pulls nearby pickups toward the hole and drops distant ones. Inside the hole's radius plus
     * four widths of the pickup's own sprite, a pickup moves straight at the hole by 0.8 percent
     * of the view height per pass, which is 16 pixels on a 2000-pixel-tall view.
     */
    void updatePickups() {
        for (int i = 0, size = pickups.length; i < size; i++) {
            if (pickups[i].popupFrames > 0) continue;
            double angle = Math.atan2(blackHole.y - pickups[i].y, blackHole.x - pickups[i].x);
            if (distance(blackHole.x, blackHole.y, pickups[i].x, pickups[i].y) < sizeToRadius(MainActivity.holeSize) + itemFrames[pickups[i].size - 1].getWidth() * 4) {
                pickups[i].x += 0.008f * viewHeight * Math.cos(angle);
                pickups[i].y += 0.008f * viewHeight * Math.sin(angle);
            }
            // More than one view width or height from the hole, the pickup counts as collected,
            // with no popup and no growth, so spawnPickup can reuse the slot.
            if ((pickups[i].x < blackHole.x - viewWidth) ||
                    (pickups[i].x > blackHole.x + viewWidth) ||
                    (pickups[i].y < blackHole.y - viewHeight) ||
                    (pickups[i].y > blackHole.y + viewHeight)) {
                pickups[i].collected = true;
            }
        }
    }

    /**
     * Draws one frame back to front: tiled background, victims, pickups, the hole while playing,
     * the tap marker, HUD text, the start button when idle, and the zoom buttons last so they sit
     * above everything. The camera corner is the world point drawn at the screen's top-left, the
     * hole's position minus half the view, which keeps the hole centred.
     */
    void drawFrame(Canvas canvas) {
        // Keeps all drawing inside the view's rectangle.
        canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.INTERSECT);
        float cameraX = blackHole.x - viewWidth / 2.0f;
        float cameraY = blackHole.y - viewHeight / 2.0f;

        drawBackground(canvas, cameraX, cameraY);
        drawVictims(canvas, cameraX, cameraY);
        drawPickups(canvas, cameraX, cameraY);
        if (started) drawHole(canvas, cameraX, cameraY);
        drawTapFeedback(canvas, cameraX, cameraY);
        drawHud(canvas);
        if (started == false)
            canvas.drawBitmap(startButton,
                    (viewWidth - startButton.getWidth()) / 2.0f,
                    (viewHeight - startButton.getHeight()) / 2.0f,
                    null);
        drawZoomButtons(canvas);
    }
}
