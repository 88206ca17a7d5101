/*
 * Draws an animated Wear OS watch face whose background changes every second, with the time as
 * "hh:mm" text centred on top. The Engine loads and scales sprite-sheet bitmaps when the surface
 * is sized, and recycles them when it is destroyed. onDraw shows either a cell of a 5 by 4 intro
 * sheet, while currentFrame is 0 or more, or a cell of a 6 by 10 background sheet picked by the
 * current second. Taps are split into single taps, which cycle the background colour, and double
 * taps, which play the intro sheet forward or backward. A Handler chain redraws on each whole
 * second while the face is visible and not in ambient mode.
 */
package com.branetra.bmwwatchface.watchfaces;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.TextPaint;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.view.animation.AnimationUtils;

import com.branetra.bmwwatchface.R;
import com.branetra.bmwwatchface.misc.SimpleAnimatorListener;
import com.branetra.bmwwatchface.misc.SimpleTabListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Hands the system an Engine, which does all drawing and input handling.
 */
public class BMWi8WatchFaceService extends CanvasWatchFaceService {

    /**
     * Interactive redraw period; handleUpdateTimeMessage also uses it to line wakeups up with
     * whole-second boundaries.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);
    private static final int MSG_UPDATE_TIME = 0;

    @Override
    public Engine onCreateEngine() {
        // Each call builds a new Engine with its own bitmaps, timers and tap state.
        return new Engine();
    }

    /**
     * Holds all bitmaps and animation state, which are touched only from the engine's callbacks,
     * its handler and the animator listeners.
     */
    public class Engine extends CanvasWatchFaceService.Engine {
        /**
         * Ratio of the surface width to the grey background's width before scaling; bitmaps and
         * text size are multiplied by it.
         */
        private float mScale;
        boolean mAmbient;
        private Calendar mCalendar;
        /**
         * Size of one sprite cell, used both as the source cell size and as the destination at the
         * canvas origin. It is a fifth by a quarter of the intro sheet, or a sixth by a tenth of
         * the background sheet.
         */
        private RectF animationFrameRect;

        private float mAndroidAutoScale;
        /**
         * Current second, 0 to 59, which picks one of the 60 background cells.
         */
        private int currentFrameBackground;

        private boolean mRegisteredTimeZoneReceiver = false;
        private boolean mMuteMode;
        private float mCenterX;
        private float mCenterY;
        private Paint mBackgroundPaint;
        private Bitmap mGrayBackgroundBitmap;
        /**
         * One slot per colour, indexed by colorIndex; outside onCreate, only the slot in use holds
         * a bitmap.
         */
        private Bitmap[] backgroundTypes;
        private Bitmap animationFrames;
        private Paint antiAliasing;
        private TextPaint mTextPaint;
        boolean mIsRound;
        private boolean mLowBitAmbient;
        private boolean mBurnInProtection;

        private long lastAnimationTimestamp;

        private boolean[] alreadyScaled;
        /**
         * Updated by onPeekCardPositionUpdate and painted black in ambient mode so the card area
         * stays dark.
         */
        private final Rect mPeekCardBounds = new Rect();

        /**
         * -1 means the clock is drawn; 0 to 19 is the intro frame being shown.
         */
        private int currentFrame = -1;

        /**
         * Selects the colour: 0 red, 1 blue, 2 grey, matching the resource ids chosen in
         * onSingleTab and onSurfaceChanged.
         */
        int colorIndex = 0;

        /**
         * Makes the intro animation run only on the first onSurfaceChanged of this engine.
         */
        private boolean startAnimationFinished = false;

        private SimpleTabListener mTabListener = new SimpleTabListener() {
            @Override
            public void onDoubleTab() {
                // double tap plays the animation
                if (System.currentTimeMillis() - lastAnimationTimestamp > 2000) {

                    // With a 1000 ms animation, the 2000 ms gate ignores double taps until at
                    // least a second after the previous run has ended.
                    lastAnimationTimestamp = System.currentTimeMillis();
                    // If an intro frame is on screen, play forward and finish on the clock; if the
                    // clock is shown, play backward and stop on frame 0.
                    boolean reversed = currentFrame > -1;
                    Log.d("DBG", String.valueOf(reversed));
                    keyFrameAnimation(reversed, null);
                }
            }

            @Override
            public void onSingleTab() {
                // switches colors
                backgroundTypes[colorIndex].recycle();
                // Clearing the slot makes the null check below decode the next colour afresh.
                backgroundTypes[colorIndex] = null;
                System.gc();

                // Wraps past the last slot, so with three colours the index goes 2 to 0.
                colorIndex++;
                if (colorIndex >= backgroundTypes.length)
                    colorIndex = 0;

                if (backgroundTypes[colorIndex] == null) {
                    int resId = 0;
                    if (colorIndex == 0) {
                        resId = R.drawable.i8_red;
                    } else if (colorIndex == 1) {
                        resId = R.drawable.i8_blue;
                    } else if (colorIndex == 2) {
                        resId = R.drawable.i8_grey;
                    }

                    // Decoded at native size, then scaled by the mScale from the last
                    // onSurfaceChanged, so its cells match the clock cell in animationFrameRect.
                    backgroundTypes[colorIndex] = BitmapFactory.decodeResource(getResources(), resId);

                    backgroundTypes[colorIndex] = Bitmap.createScaledBitmap(backgroundTypes[colorIndex], (int) (backgroundTypes[colorIndex].getWidth() * mScale), (int) (backgroundTypes[colorIndex].getHeight() * mScale), true);
                }

                invalidate();
            }
        };
        /**
         * Time of the previous tap on the animation clock; onTapCommand compares it with the next
         * tap.
         */
        private long lastTap = 0;

        /**
         * Posted with a delay, so a single tap takes effect only if no second tap cancels it
         * within 300 ms.
         */
        private final Runnable singleTapRunnable = new Runnable() {
            @Override
            public void run() {
                mTabListener.onSingleTab();
            }
        };
        protected boolean blockingAnimation = false;

        /**
         * Drives the once-per-second redraw through MSG_UPDATE_TIME messages.
         */
        private final Handler mUpdateTimeHandler = new EngineHandler(this);

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // configuring
            setWatchFaceStyle(new WatchFaceStyle.Builder(BMWi8WatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(true)
                    .build());
            // BG paint
            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(Color.BLACK);
            // create calendar
            mCalendar = Calendar.getInstance();

            antiAliasing = new Paint();
            antiAliasing.setFilterBitmap(true);

            mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
            mTextPaint.setColor(Color.WHITE);

            // bitmap
            Resources resources = getResources();
            // Loaded at native size; onSurfaceChanged scales it once the surface width is known,
            // and its width sets mScale.
            mGrayBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.i8_inactive_background);

            // Only slot 0 is filled here, matching colorIndex 0; other colours are decoded when a
            // tap selects them.
            backgroundTypes = new Bitmap[3];

            // first time
            backgroundTypes[0] = BitmapFactory.decodeResource(resources, R.drawable.i8_red);
            // Intro sprite sheet of 20 frames in 5 columns and 4 rows.
            animationFrames = BitmapFactory.decodeResource(resources, R.drawable.i8_animation);
            alreadyScaled = new boolean[] { false, false, false };

            // font family
            Typeface font = Typeface.createFromAsset(getAssets(), "i8_font.otf");
            // The typeface comes from the app's assets; the text size is set later in
            // onSurfaceChanged.
            mTextPaint.setTypeface(font);

        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            mIsRound = insets.isRound();
        }

        @Override
        public void onDestroy() {
            // Drops any pending tick so the handler does not redraw after the engine is gone.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Both flags default to false and pick the ambient branch in onDraw.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // In ambient mode the per-second timer is stopped, so this minute tick is what
            // refreshes the displayed time.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // The timer below reads mAmbient, so it must be updated first.
            mAmbient = inAmbientMode;

            // power management
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the fully silent filter counts as mute; a change triggers one redraw.
            boolean inMuteMode = (interruptionFilter == INTERRUPTION_FILTER_NONE);

            if (mMuteMode != inMuteMode) {
                mMuteMode = inMuteMode;
                invalidate();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            final Resources resources = getResources();

            // Preparations for drawing
            mCenterX = width / 2f;
            mCenterY = height / 2f;
            // onSurfaceDestroyed recycles the bitmaps, so a new surface loads them again, the
            // background in the colour last chosen.
            if (backgroundTypes == null) {
                mGrayBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.i8_inactive_background);
                backgroundTypes = new Bitmap[3];
                backgroundTypes[colorIndex] = BitmapFactory.decodeResource(resources, new int[]{R.drawable.i8_red, R.drawable.i8_blue, R.drawable.i8_grey}[colorIndex]);
                animationFrames = BitmapFactory.decodeResource(resources, R.drawable.i8_animation);
            }
            // For example, a 400 px surface and a 320 px grey bitmap give 1.25.
            mScale = ((float) width) / mGrayBackgroundBitmap.getWidth();

            // bitmap width relative to the reference width
            mAndroidAutoScale = mGrayBackgroundBitmap.getWidth() /
                    resources.getDimension(R.dimen.reference_width);

            // general scaling
            mGrayBackgroundBitmap = Bitmap.createScaledBitmap(mGrayBackgroundBitmap, (int) (mGrayBackgroundBitmap.getWidth() * mScale), (int) (mGrayBackgroundBitmap.getHeight() * mScale), true);
            // text paint scaling
            float textSize = resources.getDimension(R.dimen.text_size) * mAndroidAutoScale * mScale;
            // Size is the text_size dimension times the bitmap-to-reference ratio times mScale,
            // then enlarged 2.5 times.
            mTextPaint.setTextSize(2.5f * textSize);
            // only the current background
            backgroundTypes[colorIndex] = Bitmap.createScaledBitmap(backgroundTypes[colorIndex], (int) (backgroundTypes[colorIndex].getWidth() * mScale), (int) (backgroundTypes[colorIndex].getHeight() * mScale), true);
            // Clock cell: a sixth of the sheet's width by a tenth of its height.
            animationFrameRect = new RectF(0, 0, backgroundTypes[colorIndex].getWidth() / 6f, backgroundTypes[colorIndex].getHeight() / 10f);
            // bitmaps scaling
            animationFrames = Bitmap.createScaledBitmap(animationFrames, (int) (animationFrames.getWidth() * mScale), (int) (animationFrames.getHeight() * mScale), true);


            if (!startAnimationFinished) {

                // Set first so later surface changes, such as after a resize, do not replay the
                // intro.
                startAnimationFinished = true;

                // Shows intro frame 0 at once; 600 ms later keyFrameAnimation plays forward and
                // finishes on the clock.
                currentFrame = 0;
                animationFrameRect = new RectF(0, 0, animationFrames.getWidth() / 5f, animationFrames.getHeight() / 4f);
                invalidate();


                 new Handler().postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         keyFrameAnimation(true, null);
                     }
                 }, 600);

            }
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            // Only completed taps are handled; touch and cancel events fall through.
            switch (tapType) {
                case TAP_TYPE_TAP:
                    // second tap within 300 ms counts as double tap
                    long time = AnimationUtils.currentAnimationTimeMillis();
                    // For example, taps at 1000 and 1200 ms: the second is within 300 ms, so it
                    // cancels the pending single tap and counts as a double tap.
                    if (time >= lastTap + 300) {
                        mUpdateTimeHandler.postDelayed(singleTapRunnable, 300);
                    } else {
                        mUpdateTimeHandler.removeCallbacks(singleTapRunnable);
                        mTabListener.onDoubleTab();
                    }
                    // Updated on every tap, so a third quick tap also pairs with the second one,
                    // but the 2000 ms gate usually ignores it.
                    lastTap = time;
                    break;
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Intro frames take over the whole draw: no background, time text or ambient handling.
            if(currentFrame > -1) {
                // animation startup draw
                RectF frame = new RectF(animationFrameRect);
                // Frame 7 maps to column 7 % 5 = 2 and row 7 / 5 = 1 of the intro sheet.
                frame.offsetTo((currentFrame % 5) * frame.width(),(currentFrame / 5) * frame.height());
                Rect rect = new Rect();
                frame.round(rect);
                // Source and destination have the same size, so the cell is drawn without resizing
                // at the top-left.
                canvas.drawBitmap(animationFrames,rect,animationFrameRect,mBackgroundPaint);
            } else {
                // time system
                long now = System.currentTimeMillis();
                mCalendar.setTimeInMillis(now);

                // ambient mode
                if (mAmbient && mBurnInProtection) {
                    // Burn-in protection takes priority: a plain black fill, with no bitmap.
                    canvas.drawColor(Color.BLACK);
                } else if (mAmbient && mLowBitAmbient) {
                    // Low-bit ambient uses the same grey bitmap as plain ambient.
                    canvas.drawBitmap(mGrayBackgroundBitmap, 0, 0, mBackgroundPaint);
                } else if (mAmbient) {
                    canvas.drawBitmap(mGrayBackgroundBitmap, 0, 0, mBackgroundPaint);
                } else {
                    // the current second selects the background frame
                    currentFrameBackground = mCalendar.get(Calendar.SECOND);

                    Log.d("DBG","Current Frame: " + currentFrameBackground);

                    RectF frame = new RectF(animationFrameRect);
                    // Second 37 maps to column 37 % 6 = 1 and row 37 / 6 = 6; the 60 seconds fill
                    // the 6 by 10 grid.
                    frame.offsetTo((currentFrameBackground % 6) * frame.width(), (currentFrameBackground / 6) * frame.height());
                    Rect rect = new Rect();

                    frame.round(rect);
                    // don't draw recycled bitmaps
                    if(backgroundTypes[colorIndex] != null && !backgroundTypes[colorIndex].isRecycled())
                        canvas.drawBitmap(backgroundTypes[colorIndex], rect, animationFrameRect, mBackgroundPaint);
                }
                // time formatted
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm", Locale.getDefault());
                // "hh" is the 12-hour clock, so 13:05 shows as 01:05.
                String text = sdf.format(mCalendar.getTime());
                // get width of the text
                Rect textBounds = new Rect();
                // The text is placed with its left edge half its width left of centre and its
                // baseline half its height below centre, which roughly centres the glyphs
                // vertically.
                mTextPaint.getTextBounds(text, 0, text.length(), textBounds);
                // draw the text - centered
                canvas.drawText(text, mCenterX - textBounds.width() / 2f, mCenterY + textBounds.height() / 2f, mTextPaint);


                // In ambient mode the peek card area is blacked out over the time text.
                if (mAmbient)
                    canvas.drawRect(mPeekCardBounds, mBackgroundPaint);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // clean up
            animationFrames.recycle();
            // Fields are nulled so onSurfaceChanged sees backgroundTypes as null and reloads
            // everything.
            animationFrames = null;
            mGrayBackgroundBitmap.recycle();
            mGrayBackgroundBitmap = null;
            // Only slots that hold a bitmap are recycled; unloaded colours are null.
            for (int i = 0; i < backgroundTypes.length; i++) {
                if (backgroundTypes[i] != null) {
                    backgroundTypes[i].recycle();
                    backgroundTypes[i] = null;
                }
            }
            backgroundTypes = null;
            // Bitmaps are released before the surface goes, and onDraw skips a recycled
            // background.
            System.gc();

            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // The receiver and the zone refresh cover time zone changes made while the face
                // was hidden.
                registerReceiver();

                // update the timezone
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            } else {
                // The flag check inside avoids unregistering a receiver that was never registered,
                // which would throw.
                unregisterReceiver();
            }

            // power management
            updateTimer();
        }

        @Override
        public void onPeekCardPositionUpdate(Rect bounds) {
            super.onPeekCardPositionUpdate(bounds);
            mPeekCardBounds.set(bounds);
        }

        private void registerReceiver() {
            if(mRegisteredTimeZoneReceiver)
                return;

            // The flag stops a second registration when the face becomes visible again.
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            BMWi8WatchFaceService.this.registerReceiver(mTimeZoneReceiver,filter);
        }

        private void unregisterReceiver() {
            if(!mRegisteredTimeZoneReceiver)
                return;

            mRegisteredTimeZoneReceiver = false;
            BMWi8WatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Applies a new default time zone to the calendar and redraws.
         */
        private final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        private void updateTimer() {
            // Clearing first keeps at most one tick chain running, whatever state changed.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if(shouldTimerBeRunning())
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
        }

        private boolean shouldTimerBeRunning() {
            // The timer runs only while visible and interactive; ambient redraws come from
            // onTimeTick.
            return isVisible() && !mAmbient;
        }

        private void handleUpdateTimeMessage() {
            invalidate();

            if(shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                // For example, at 12,250 ms the delay is 1000 - 250 = 750 ms, so the next tick
                // lands on a whole second.
                long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        /**
         * Plays the 20-frame intro over one second. With reverse true it runs frames 0 to 19, then
         * returns to the clock; with reverse false it runs 19 down to 0 and leaves frame 0 on
         * screen.
         */
        protected void keyFrameAnimation(final boolean reverse, Animator.AnimatorListener animationListener) {
            // animation
            blockingAnimation = true;

            // Switches the cell to the intro sheet's 5 by 4 grid before any frame is drawn.
            animationFrameRect = new RectF(0, 0, animationFrames.getWidth() / 5f, animationFrames.getHeight() / 4f);

            ValueAnimator animator = ValueAnimator.ofInt(0, 20);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animator's end value 20 has no cell, so it is clamped to the last frame,
                    // 19.
                    currentFrame = Math.min(19, (Integer) animation.getAnimatedValue());
                    invalidate();
                }
            });
            animator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationFinished(Animator animation) {
                    Log.d("ANIMATION", "Animation fin | reversed: " + reverse);
                    // Only the forward run hands control back to the clock; after a backward run
                    // currentFrame stays 0 and the intro frame remains.
                    if (reverse) {
                        currentFrame = -1;
                        // The clock's background sheet is 6 by 10, so its cell replaces the
                        // animation's 5 by 4 cell. Without a surface, onSurfaceChanged sets it.
                        if (backgroundTypes != null)
                            animationFrameRect = new RectF(0, 0, backgroundTypes[colorIndex].getWidth() / 6f, backgroundTypes[colorIndex].getHeight() / 10f);
                        blockingAnimation = false;
                    } else {
                        blockingAnimation = false;
                    }
                    invalidate();
                }
            });
            // reversed?
            if (reverse && animationListener != null)
                animator.addListener(animationListener);
            animator.setDuration(1000);
            // Reversing an animator that has not started runs it from 20 down to 0.
            if(!reverse)
                animator.reverse();
            else
                animator.start();
        }
    }

    /**
     * Static, with only a weak reference to the engine, so queued messages do not keep the engine
     * alive.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<Engine> mWeakReference;

        EngineHandler(Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the engine has already been collected, the message is dropped and the tick chain
            // ends.
            Engine engine = mWeakReference.get();
            if(engine != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
