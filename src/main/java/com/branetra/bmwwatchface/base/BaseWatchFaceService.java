/*
 * Draws an analog face from bitmaps that subclasses supply. onSurfaceChanged scales the
 * background, the gray background and four hand images to the surface width and builds hand
 * shadows. onDraw then paints a background chosen by ambient state and rotates the hour and minute
 * hands about the center using mCalendar. Subclasses must assign those six bitmaps before the
 * first surface change and mTabListener before any tap. Two animation paths override normal
 * drawing: a 5 by 4 sprite sheet selected through currentFrame, and hand sweeps whose angles
 * replace the clock until a linear catch-up reaches the current time.
 */
package com.branetra.bmwwatchface.base;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.TextPaint;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.branetra.bmwwatchface.R;
import com.branetra.bmwwatchface.misc.SimpleAnimatorListener;
import com.branetra.bmwwatchface.misc.SimpleTabListener;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BaseWatchFaceService extends CanvasWatchFaceService {

    /**
     * The only message code EngineHandler acts on; updateTimer removes it before posting, so at
     * most one timer chain is pending.
     */
    private static final int MSG_UPDATE_TIME = 0;
    /**
     * 1000 ms; handleUpdateTimeMessage aligns each redraw to the next multiple of this.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    @Override
    public Engine onCreateEngine() {
        // Each call makes a fresh Engine, and all drawing state lives in that engine rather than
        // in the service.
        return new Engine();
    }

    public class Engine extends CanvasWatchFaceService.Engine {

        /**
         * Filled with the black background paint in ambient mode; onPeekCardPositionUpdate copies
         * each new position into it.
         */
        private final Rect mPeekCardBounds = new Rect();
        /**
         * Carries both the per-second timer messages and the delayed single-tap runnable, so
         * removing MSG_UPDATE_TIME leaves a pending tap untouched.
         */
        private final Handler mUpdateTimeHandler = new EngineHandler(this);
        /**
         * Registered only while visible; it resets mCalendar to the device's new default zone and
         * redraws.
         */
        private final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };
        /**
         * Set by onAmbientModeChanged; it selects the gray background and the inactive hands,
         * hides shadows and stops the per-second timer.
         */
        protected boolean mAmbient;
        /**
         * Loaded by the subclass; onSurfaceChanged replaces it with a copy whose width equals the
         * surface width, and its loaded width fixes mScale.
         */
        protected Bitmap mBackgroundBitmap;
        protected Bitmap mGrayBackgroundBitmap;
        /**
         * Drawn in interactive mode; the image is placed with its bottom edge at the center plus
         * its offset, so it points to 12 before rotation.
         */
        protected Bitmap mHourHand;
        protected Bitmap mMinuteHand;

        /**
         * Ambient counterparts drawn at the same positions and offsets as the interactive hands.
         */
        protected Bitmap mInactiveMinuteHand;
        protected Bitmap mInactiveHourHand;
        boolean mIsRound;
        protected float mCenterX;
        protected float mCenterY;
        protected boolean mLowBitAmbient;
        protected boolean mBurnInProtection;
        protected Calendar mCalendar;
        /**
         * Pixels the hand's bottom edge sits below the center; subclasses give it in reference
         * units, and onSurfaceChanged multiplies it by mAndroidAutoScale and mScale.
         */
        protected float mHourHandOffset;
        protected float mMinuteHandOffset;
        private Paint mBackgroundPaint;
        protected TextPaint mTextPaint;
        /**
         * Sprite sheet of 20 frames in 5 columns and 4 rows; frame n sits in column n % 5 and row
         * n / 5.
         */
        protected Bitmap animationBitmap;
        protected Paint antiAliasing;
        /**
         * Size of one sheet cell at the origin; it is also the destination, so a frame is drawn at
         * cell size in the top left corner.
         */
        protected RectF animationFrameRect;
        /**
         * Surface width over the loaded background width, for example 320 over 400 gives 0.8.
         */
        protected float mScale;
        /**
         * Loaded background width over the reference_width dimension; combined with mScale it
         * turns reference sizes into pixels.
         */
        protected float mAndroidAutoScale;
        protected SimpleTabListener mTabListener;
        private boolean mRegisteredTimeZoneReceiver = false;
        /**
         * True while a sweep or its catch-up runs; onDraw then uses the animated angle instead of
         * the clock.
         */
        private boolean accelerateMinuteAnimation = false;
        private boolean accelerateHourAnimation = false;
        /**
         * -1 draws the clock normally, 0 to 19 draws only that sheet frame, and -2 draws the clock
         * with the last frame fading out on top.
         */
        protected int currentFrame = -1;
        /**
         * Paint alpha for the fading frame, counted down from 100 to 0, so on the 0 to 255 scale
         * it starts at about 39 percent opacity.
         */
        private int keyframeFadeOutAlpha = 0;
        private float accelerationHourValue;
        private float accelerationMinuteValue;
        protected boolean startAnimationFinished = false;
        private boolean mMuteMode;

        /**
         * Enables hand shadows; they are drawn only in interactive mode.
         */
        protected boolean mDropHandShadow = false;
        /**
         * Screen offset in pixels, applied before rotation so the shadows fall in the same
         * direction at every hand angle.
         */
        protected PointF mHandShadowOffset = new PointF();
        private Bitmap mHourHandShadow;
        private Bitmap mMinuteHandShadow;
        private Paint blackPaint = null;
        /**
         * Zeroes every color channel and sets alpha to half the source alpha, turning any pixel
         * into translucent black.
         */
        private final ColorMatrixColorFilter blackColorMatrix = new ColorMatrixColorFilter(new float[]{
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0.5f, 0});

        /**
         * Animation-clock time of the previous tap, 0 until the first one.
         */
        private long lastTap = 0;


        /**
         * Posted 300 ms after a tap and cancelled if a second tap comes first.
         */
        private final Runnable singleTapRunnable = new Runnable() {
            @Override
            public void run() {
                mTabListener.onSingleTab();
            }
        };

        /**
         * True from the start of a keyframe animation until it or the fade-out ends.
         */
        protected boolean blockingAnimation = false;

        /**
         * The step listener that a face registers on the application's sensor manager, removed
         * in onDestroy.
         */
        protected SensorEventListener2 stepsListener;

        public Engine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Peek cards of variable height, background shown for interruptive cards, system time
            // hidden, and tap events enabled so onTapCommand receives taps.
            setWatchFaceStyle(new WatchFaceStyle.Builder(BaseWatchFaceService.this).setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE).setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE).setShowSystemUiTime(false).setAcceptsTapEvents(true).build());

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(Color.BLACK);

            // allocate a Calendar to calculate local time using the UTC time and time zone
            mCalendar = Calendar.getInstance();

            // Bitmap filtering smooths the rotated hand bitmaps.
            antiAliasing = new Paint();
            antiAliasing.setFilterBitmap(true);

            // The text size is set later, in onSurfaceChanged, once the scales are known.
            mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
            mTextPaint.setColor(Color.WHITE);

        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            mIsRound = insets.isRound();
        }

        @Override
        public void onDestroy() {
            // Drops any pending redraw message so the handler stops calling into this engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            // Else the listener keeps the engine and the sensor running.
            ((SensorManager) getApplication().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(stepsListener);

            // The engine is gone, so these references are dropped. They stay while only the
            // surface goes, since the faces load them once, in onCreate, and onSurfaceChanged
            // reads mBackgroundBitmap's width again for a new surface.
            mBackgroundBitmap = null;
            mGrayBackgroundBitmap = null;

            mHourHand = null;
            mMinuteHand = null;

            animationBitmap = null;

            // Requests a collection now that the large bitmaps are unreferenced.
            System.gc();
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Both default to false when the device does not report them.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // Called about once a minute; this keeps the face current in ambient mode, where the
            // per-second timer is stopped.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            mAmbient = inAmbientMode;
            // Starts or stops the per-second timer, which runs only when the face is visible and
            // interactive.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only INTERRUPTION_FILTER_NONE counts as mute; the face redraws only when that state
            // actually changes.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            if (mMuteMode != inMuteMode) {
                mMuteMode = inMuteMode;
                invalidate();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            Resources resources = getResources();
            // Center of the surface; both hands rotate about it.
            mCenterX = width / 2f;
            mCenterY = height / 2f;

            mScale = ((float) width) / mBackgroundBitmap.getWidth();
            // For example, a 400 px background against a reference_width of 200 px gives 2.
            mAndroidAutoScale = mBackgroundBitmap.getWidth() / resources.getDimension(R.dimen.reference_width);

            Log.d("SURFACE CHANGED", "dpi: " + resources.getDisplayMetrics()
                    .densityDpi + ", rw: " + resources.getDimension(R.dimen.reference_width) + ", w: " + width + ", bgw: " + mBackgroundBitmap.getWidth() + ", scale: " + mScale + ", autoScale: " + mAndroidAutoScale);

            // Every bitmap is scaled by the same factor, so the hands keep their proportions to
            // the background; a 400 by 400 image at 0.8 becomes 320 by 320, and the int cast drops
            // any fraction.
            mBackgroundBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, (int) (mBackgroundBitmap.getWidth() * mScale), (int) (mBackgroundBitmap.getHeight() * mScale), true);
            mGrayBackgroundBitmap = Bitmap.createScaledBitmap(mGrayBackgroundBitmap, (int) (mGrayBackgroundBitmap.getWidth() * mScale), (int) (mGrayBackgroundBitmap.getHeight() * mScale), true);

            mHourHand = Bitmap.createScaledBitmap(mHourHand, (int) (mHourHand.getWidth() * mScale), (int) (mHourHand.getHeight() * mScale), true);
            mInactiveHourHand = Bitmap.createScaledBitmap(mInactiveHourHand, (int) (mInactiveHourHand.getWidth() * mScale), (int) (mInactiveHourHand.getHeight() * mScale), true);

            mMinuteHand = Bitmap.createScaledBitmap(mMinuteHand, (int) (mMinuteHand.getWidth() * mScale), (int) (mMinuteHand.getHeight() * mScale), true);
            mInactiveMinuteHand = Bitmap.createScaledBitmap(mInactiveMinuteHand, (int) (mInactiveMinuteHand.getWidth() * mScale), (int) (mInactiveMinuteHand.getHeight() * mScale), true);

            // Shadows are made from the already scaled hands, so they match them pixel for pixel.
            mHourHandShadow = makeShadowImage(mHourHand);
            mMinuteHandShadow = makeShadowImage(mMinuteHand);

            // Example: an offset of 10 with an autoScale of 2 and a scale of 0.8 gives 16 pixels.
            mHourHandOffset = mHourHandOffset * mAndroidAutoScale * mScale;
            mMinuteHandOffset = mMinuteHandOffset * mAndroidAutoScale * mScale;

            // Scaled the same way as the offsets, so the text keeps its size relative to the
            // background.
            float textSize = resources.getDimension(R.dimen.text_size) * mAndroidAutoScale * mScale;
            mTextPaint.setTextSize(textSize);
            mTextPaint.setLetterSpacing(0.35f);
        }

        /**
         * Builds a blurred, translucent black silhouette the size of src by shrinking it to a
         * quarter and stretching it back with filtering. The source must be at least 4 pixels wide
         * and high, since createScaledBitmap rejects a zero size.
         */
        Bitmap makeShadowImage(Bitmap src) {
            Bitmap shadow = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            final Bitmap scaledSource = Bitmap.createScaledBitmap(src, src.getWidth() / 4, src.getHeight() / 4, true);
            final Canvas drawCanvas = new Canvas(shadow);

            // The paint is made once, on first use, and reused for both shadows.
            if (blackPaint == null) {
                blackPaint = new Paint();
                blackPaint.setFilterBitmap(true);
                blackPaint.setColorFilter(blackColorMatrix);
            }
            // Stretching the quarter-size copy back to full size blurs its edges, and blackPaint's
            // matrix turns it black at half the original alpha.
            drawCanvas.drawBitmap(scaledSource, new Rect(0, 0, scaledSource.getWidth(), scaledSource.getHeight()), new Rect(0, 0, shadow.getWidth(), shadow.getHeight()), blackPaint);
            return shadow;
        }

        /**
         * Only TAP_TYPE_TAP is handled; other tap types fall through with no effect.
         */
        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            switch (tapType) {
                case TAP_TYPE_TAP:

                    long now = AnimationUtils.currentAnimationTimeMillis();
                    // A tap 300 ms or more after the previous one starts a single-tap wait, and a
                    // closer tap cancels that wait. Example: taps at 1000 and 1200 ms give a
                    // double tap, since 1200 is below 1300.
                    if (now >= (lastTap + 300)) {
                        // Tap didn't happen in time for double, we have a single tap here
                        mUpdateTimeHandler.postDelayed(singleTapRunnable, 300);
                    } else {
                        mUpdateTimeHandler.removeCallbacks(singleTapRunnable);
                        mTabListener.onDoubleTab();
                    }
                    // Updated on every tap, so a third quick tap is compared with the second and
                    // can give another double tap.
                    lastTap = now;
                    break;
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // While a sheet frame is active it replaces the whole face, and no background or hands
            // are drawn.
            if (currentFrame > -1) {
                RectF srcRectF = new RectF(animationFrameRect);
                // Moves the cell to its place on the sheet; frame 7 gives column 2 and row 1, so
                // the offset is two cell widths and one cell height.
                srcRectF.offsetTo((currentFrame % 5) * srcRectF.width(), (currentFrame / 5) * srcRectF.height());
                Rect srcRect = new Rect();
                srcRectF.round(srcRect);
                canvas.drawBitmap(animationBitmap, srcRect, animationFrameRect, mBackgroundPaint);

            } else {

                long now = System.currentTimeMillis();
                mCalendar.setTimeInMillis(now);

                // Burn-in protection takes precedence over low-bit: the background becomes plain
                // black, while both other ambient cases draw the gray image.
                if (mAmbient && mBurnInProtection) {
                    canvas.drawColor(Color.BLACK);
                } else if (mAmbient && mLowBitAmbient) {
                    canvas.drawBitmap(mGrayBackgroundBitmap, 0, 0, mBackgroundPaint);
                } else if (mAmbient) {
                    canvas.drawBitmap(mGrayBackgroundBitmap, 0, 0, mBackgroundPaint);
                } else {
                    canvas.drawBitmap(mBackgroundBitmap, 0, 0, mBackgroundPaint);
                }

                float minutesRotation;
                // During a sweep the animated angle is used as is; values above 360 draw the same
                // as the value minus 360.
                if (accelerateMinuteAnimation) {
                    minutesRotation = accelerationMinuteValue;
                } else {
                    minutesRotation = getMinuteRotation();
                }

                float hoursRotation;
                if (accelerateHourAnimation) {
                    hoursRotation = accelerationHourValue;
                } else {
                    hoursRotation = getHourRotation();
                }

                // Shadows are drawn first so the hands cover them, and save/restore keeps their
                // translate from shifting the hands.
                if (!mAmbient && mDropHandShadow) {
                    canvas.save();
                    canvas.translate(mHandShadowOffset.x, mHandShadowOffset.y);
                    canvas.rotate(hoursRotation, mCenterX, mCenterY);

                    // Centers the bitmap horizontally on the center and puts its bottom edge the
                    // offset below it, so the unrotated shadow points up to 12.
                    canvas.drawBitmap(mHourHandShadow, mCenterX - (mHourHandShadow.getWidth() / 2), mCenterY - mHourHandShadow.getHeight() + mHourHandOffset, antiAliasing);

                    // Rotating by the difference on top of the hour rotation leaves a net rotation
                    // of minutesRotation.
                    canvas.rotate(minutesRotation - hoursRotation, mCenterX, mCenterY);
                    canvas.drawBitmap(mMinuteHandShadow, mCenterX - (mMinuteHandShadow.getWidth() / 2), mCenterY - mMinuteHandShadow.getHeight() + mMinuteHandOffset, antiAliasing);
                    canvas.restore();
                }

                canvas.save();

                canvas.rotate(hoursRotation, mCenterX, mCenterY);
                if (!mAmbient) {
                    canvas.drawBitmap(mHourHand, mCenterX - (mHourHand.getWidth() / 2), mCenterY - mHourHand.getHeight() + mHourHandOffset, antiAliasing);
                } else {
                    canvas.drawBitmap(mInactiveHourHand, mCenterX - (mInactiveHourHand.getWidth() / 2), mCenterY - mInactiveHourHand.getHeight() + mHourHandOffset, antiAliasing);
                }

                canvas.rotate(minutesRotation - hoursRotation, mCenterX, mCenterY);


                if (!mAmbient) {
                    canvas.drawBitmap(mMinuteHand, mCenterX - (mMinuteHand.getWidth() / 2), mCenterY - mMinuteHand.getHeight() + mMinuteHandOffset, antiAliasing);
                } else {
                    canvas.drawBitmap(mInactiveMinuteHand, mCenterX - (mInactiveMinuteHand.getWidth() / 2), mCenterY - mInactiveMinuteHand.getHeight() + mMinuteHandOffset, antiAliasing);
                }

                canvas.restore();

                if (currentFrame == -2) {
                    RectF srcRectF = new RectF(animationFrameRect);
                    // Column 4, row 3 is frame 19, the sheet's last frame, drawn over the clock
                    // while its alpha fades.
                    srcRectF.offsetTo(4 * srcRectF.width(), 3 * srcRectF.height());
                    Rect srcRect = new Rect();
                    srcRectF.round(srcRect);
                    Paint alphaPaint = new Paint();
                    alphaPaint.setFilterBitmap(true);
                    // A new Paint on each draw carries the current fade alpha.
                    alphaPaint.setAlpha(keyframeFadeOutAlpha);
                    canvas.drawBitmap(animationBitmap, srcRect, animationFrameRect, alphaPaint);
                }

                // Blacks out the peek card area in ambient mode, using the black background paint.
                if (mAmbient) {
                    canvas.drawRect(mPeekCardBounds, mBackgroundPaint);
                }

            }
        }

        /**
         * 360 degrees per 3600 seconds of the hour gives 0.1 degree per second; 15 minutes 30
         * seconds gives 930 / 10 = 93 degrees.
         */
        protected float getMinuteRotation() {
            int minutes = this.mCalendar.get(Calendar.MINUTE);
            int seconds = this.mCalendar.get(Calendar.SECOND);
            return ((minutes * 60) + seconds) / 10f;
        }

        /**
         * Calendar.HOUR runs 0 to 11, and 43200 seconds at 1/120 degree per second make 360
         * degrees; 3:30:00 gives 12600 / 120 = 105 degrees.
         */
        protected float getHourRotation() {
            int hours = this.mCalendar.get(Calendar.HOUR);
            int minutes = this.mCalendar.get(Calendar.MINUTE);
            int seconds = this.mCalendar.get(Calendar.SECOND);
            return ((hours * 3600) + (minutes * 60) + seconds) / 120f;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            } else {
                unregisterReceiver();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        @Override
        public void onPeekCardPositionUpdate(Rect rect) {
            super.onPeekCardPositionUpdate(rect);
            // Copied into the final Rect so onDraw reads the latest bounds.
            mPeekCardBounds.set(rect);
        }

        /**
         * Plays the sheet's frames over 1000 ms. With reverse false it runs from frame 19 down to
         * 0 and leaves currentFrame at 0, so frame 0 stays on screen. With reverse true it runs
         * from 0 to 19, then sets currentFrame to -1 to show the clock again; the caller's
         * listener is attached only in that case.
         */
        protected void keyFrameAnimation(Bitmap animation, final boolean reverse, final Animator.AnimatorListener animationListener) {
            blockingAnimation = true;

            animationBitmap = animation;

            // Each cell is a fifth of the sheet wide and a quarter of it high.
            animationFrameRect = new RectF(0, 0, animation.getWidth() / 5f, animation.getHeight() / 4f);

            // Values run from 0 to 20, and the update listener clamps 20 to 19, the last valid
            // frame.
            ValueAnimator frameAnimation = ValueAnimator.ofInt(0, 20);

            frameAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentFrame = Math.min(19, (int) animation.getAnimatedValue());
                    invalidate();
                }
            });

            frameAnimation.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationFinished(Animator animation) {

                    Log.d("ANIMATION", "Animation fin | reversed: " + reverse);

                    if (reverse) {
                        currentFrame = -1;
                        blockingAnimation = false;
                    } else {
                        blockingAnimation = false;
                    }

                    invalidate();
                }
            });

            if (reverse && animationListener != null) {
                frameAnimation.addListener(animationListener);
            }

            frameAnimation.setDuration(1000);

            // Calling reverse() on an animator that has not started plays it from its end value
            // back to its start value.
            if (!reverse) {
                frameAnimation.reverse();
            } else {
                frameAnimation.start();
            }
        }


        /**
         * Fades frame 19 out over 300 ms while the clock draws underneath, then returns
         * currentFrame to -1 and clears blockingAnimation.
         */
        private void startKeyFrameFadeOut() {
            Log.d("ANIMATION", "Start Fade Out");

            currentFrame = -2;
            ValueAnimator frameAnimation = ValueAnimator.ofInt(100, 0);
            frameAnimation.setDuration(300);
            frameAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    keyframeFadeOutAlpha = (int) animation.getAnimatedValue();
                    Log.d("ANIMATION", "KeyFrame Alpha: " + keyframeFadeOutAlpha);
                    invalidate();
                }
            });
            frameAnimation.addListener(new SimpleAnimatorListener() {
                @Override
                protected void onAnimationFinished(Animator animation) {
                    Log.d("ANIMATION", "Start Fade Out fin");
                    currentFrame = -1;
                    blockingAnimation = false;
                    invalidate();
                }
            });
            frameAnimation.start();
        }


        /**
         * Sweeps the minute hand from start to end degrees over speed ms with a decelerating
         * curve. A new sweep is ignored while one runs; accelerateFinished true marks the internal
         * catch-up, which is let through and uses a linear curve.
         */
        protected void accelerateMinuteHand(float start, float end, long speed, final boolean accelerateFinished, final boolean moveToZero, @Nullable final SimpleAnimatorListener listener) {

            if (accelerateMinuteAnimation && !accelerateFinished) {
                return;
            }

            Log.d("DBG", "MoveToZero:" + moveToZero + " / start: " + start + " / end: " + end);
            // Unwrapping picks the direction: without moveToZero, start 300 and end 30 become 300
            // to 390, forward across 12; with moveToZero, start 30 and end 300 become 390 down to
            // 300, backward.
            if (!moveToZero && end < start) {
                end += 360f;
            } else if (moveToZero && end > start) {
                start += 360f;
            }
            ValueAnimator animation = ValueAnimator.ofFloat(start, end);

            // Set before start, so a call arriving mid-sweep is rejected by the guard above.
            accelerateMinuteAnimation = true;

            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    accelerationMinuteValue = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });

            // This may be above 360, for example 390. A rotation of 390 degrees draws the same as
            // 30, and the follow-up unwraps its end, so the catch-up runs a short way forward.
            final float restartStart = end;

            animation.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationFinished(Animator animation) {

                    // Only the catch-up clears the flag, so the clock angle returns only once the
                    // hand has reached the current time.
                    if (accelerateFinished) {
                        accelerateMinuteAnimation = false;
                    } else {
                        // After the sweep, a 500 ms linear catch-up runs forward from where it
                        // stopped to the current time, even after a backward sweep, since the time
                        // only moves on. The flag is cleared only when that catch-up ends. The
                        // caller's listener is passed along too, so it sees both animations end.
                        accelerateMinuteHand(restartStart, getMinuteRotation(), 500, true, false, listener);
                    }
                }
            });

            if (listener != null) {
                animation.addListener(listener);
            }

            animation.setDuration(speed);
            animation.setInterpolator(accelerateFinished ? new LinearInterpolator() : new DecelerateInterpolator());
            animation.start();
        }

        /**
         * Same sweep, guard and unwrapping as accelerateMinuteHand, applied to the hour hand with
         * its own flag and angle.
         */
        protected void accelerateHourHand(float start, float end, long speed, final boolean accelerateFinished, final boolean moveToZero, @Nullable final SimpleAnimatorListener listener) {


            if (accelerateHourAnimation && !accelerateFinished) {
                return;
            }

            if (!moveToZero && end < start) {
                end += 360f;
            } else if (moveToZero && end > start) {
                start += 360f;
            }

            accelerateHourAnimation = true;

            ValueAnimator animation = ValueAnimator.ofFloat(start, end);

            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    accelerationHourValue = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });

            final float restartStart = end;

            animation.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationFinished(Animator animation) {
                    if (accelerateFinished) {
                        accelerateHourAnimation = false;
                    } else {
                        // The follow-up passes null here, so the caller's listener sees only the
                        // first hour sweep end. Like the minute hand's, it runs forward.
                        accelerateHourHand(restartStart, getHourRotation(), 500, true, false, null);
                    }
                }
            });

            if (listener != null) {
                animation.addListener(listener);
            }

            animation.setDuration(speed);
            animation.setInterpolator(accelerateFinished ? new LinearInterpolator() : new DecelerateInterpolator());
            animation.start();
        }

        private void registerReceiver() {
            // The flag keeps register and unregister paired, since unregistering a receiver that
            // is not registered throws an exception.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            BaseWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            BaseWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Starts the {@link #mUpdateTimeHandler} timer if it should be running and isn't currently
         * or stops it if it shouldn't be running but currently is.
         */
        private void updateTimer() {
            // Clearing first means repeated calls never leave two timer chains running.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !mAmbient;
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        protected void handleUpdateTimeMessage() {

            // Redraws before scheduling, so the first message draws at once.
            invalidate();

            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                // Waits until the next whole second; at 12345 ms the delay is 1000 - 345 = 655 ms,
                // so the next message fires at 13000.
                long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a destroyed engine in memory;
     * messages that arrive after the engine is collected are dropped.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<Engine> mWeakReference;

        EngineHandler(Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            Engine engine = mWeakReference.get();
            if (engine != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }
}
