/*
 * A watch face engine draws, on top of its base, a text label showing either the step count or the
 * date, plus a chrome center cap. onCreate loads the bitmaps and wires a tap listener and a step
 * sensor listener. onSurfaceChanged scales the keyframe sheet and the chrome to the screen, builds
 * the label and schedules a one-time opening animation. A double tap runs doAnimation, which
 * either sweeps both hands to a fixed angle and then plays keyframes, or plays keyframes and then
 * sweeps the hands back to the current time. The inherited fields currentFrame and
 * blockingAnimation decide whether taps, label updates and new animations take effect.
 */
package com.branetra.bmwwatchface.watchfaces;

import android.animation.Animator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.SensorEvent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import com.branetra.bmwwatchface.R;
import com.branetra.bmwwatchface.base.BaseWatchFaceService;
import com.branetra.bmwwatchface.misc.Information;
import com.branetra.bmwwatchface.misc.Label;
import com.branetra.bmwwatchface.misc.SimpleAnimatorListener;
import com.branetra.bmwwatchface.misc.SimpleSensorListener;
import com.branetra.bmwwatchface.misc.SimpleTabListener;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BMWZ8WatchFaceService extends BaseWatchFaceService {
    @Override
    public BaseWatchFaceService.Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends BaseWatchFaceService.Engine {

        // Information subsystem
        private Information informationManager;
        /**
         * Built in onSurfaceChanged, so it is null until the surface has been sized at least once.
         */
        private Label mInformationContainer;
        /**
         * True while the label shows the date and false while it shows steps; a single tap flips
         * it.
         */
        private boolean showDate = false;
        /**
         * Latest value from the step sensor, taken from values[0] and truncated to int.
         */
        private int totalSteps = 0;

        // Model animation system
        private Bitmap animationFrames;
        private Bitmap mCenterChrome;
        /**
         * Angle in degrees that both hands sweep to before the forward keyframes and sweep back
         * from after the reversed ones.
         */
        private static final float zeroKmHAngle = 241.5f;
        /**
         * Stays false until the opening animation starts, 600 ms after the first surface change,
         * so the label is hidden until then.
         */
        private boolean showInformation = false;
        /**
         * Set at creation, so a double tap within the first 2000 ms is also ignored.
         */
        private long lastAnimationTimestamp;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            lastAnimationTimestamp = System.currentTimeMillis();
            Resources resources = getResources();

            mBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.z8_background);
            mGrayBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.z8_inactive_background);

            mHourHand = BitmapFactory.decodeResource(resources, R.drawable.z8_hour_hand);
            mInactiveHourHand = BitmapFactory.decodeResource(resources, R.drawable.z8_inactive_hour_hand);
            mHourHandOffset = resources.getDimension(R.dimen.z8_hour_hand_vertical_offset);

            mMinuteHand = BitmapFactory.decodeResource(resources, R.drawable.z8_minute_hand);
            mInactiveMinuteHand = BitmapFactory.decodeResource(resources, R.drawable.z8_inactive_minute_hand);
            mMinuteHandOffset = resources.getDimension(R.dimen.z8_minute_hand_vertical_offset);

            mCenterChrome = BitmapFactory.decodeResource(resources, R.drawable.z8_chrome_center);
            animationFrames = BitmapFactory.decodeResource(resources, R.drawable.z8_animation);

            informationManager = new Information();
            mTabListener = new SimpleTabListener() {
                @Override
                public void onDoubleTab() {
                    // Throttles double taps: if one is accepted at t=5000 ms, the next is accepted
                    // only after t=7000 ms.
                    if (System.currentTimeMillis() - lastAnimationTimestamp > 2000) {
                        lastAnimationTimestamp = System.currentTimeMillis();
                        // A frame index above -1 means a keyframe is showing, so both flags become
                        // true: keyframes play reversed, then the hands return to the clock.
                        // Otherwise the hands sweep to zeroKmHAngle and the keyframes play
                        // forward.
                        boolean reverse = currentFrame > -1;
                        Log.d("DBG", String.valueOf(reverse));
                        doAnimation(reverse, reverse);
                    }
                }

                @Override
                public void onSingleTab() {
                    if (!blockingAnimation) {
                        // The label only toggles when no animation is blocking and no keyframe is
                        // on screen.
                        if (currentFrame <= -1) {
                            showDate = !showDate;
                            if (showDate) {
                                // US locale with "dd MMM", lowercased, gives text such as "05
                                // mar".
                                String date = new SimpleDateFormat("dd MMM", Locale.US).format(mCalendar.getTime()).toLowerCase();
                                mInformationContainer.setString(date);
                            } else {
                                mInformationContainer.setString(String.valueOf(totalSteps) + " steps");
                            }
                            invalidate();
                        }
                    }
                }
            };

            // The listener is kept in stepsListener and handed to getStepsCount. It always
            // invalidates, but rewrites the label only in step mode and outside a blocking
            // animation.
            informationManager.getStepsCount(getApplication(), stepsListener = new SimpleSensorListener() {
                @Override
                protected void sensorChanged(SensorEvent event) {
                    totalSteps = (int)event.values[0];
                    if (!showDate && !blockingAnimation) {
                        mInformationContainer.setString(String.valueOf(totalSteps) + " steps");
                    }
                    invalidate();
                }
            });

            Typeface font  = Typeface.createFromAsset(getAssets(), "z8_font.ttf");
            mTextPaint.setTypeface(font);
            mDropHandShadow = true;
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // Shadow offset of 3 dp right and 1 dp up, converted with the display density; at
            // density 2 this is (6, -2) px.
            mHandShadowOffset = new PointF(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -1, metrics));
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            Resources resources = getResources();

            // Both bitmaps are resized by mScale with filtering enabled and replace the previous
            // references.
            animationFrames = Bitmap.createScaledBitmap(animationFrames, (int)(animationFrames.getWidth() * mScale), (int)(animationFrames.getHeight() * mScale), true);
            mCenterChrome = Bitmap.createScaledBitmap(mCenterChrome, (int)(mCenterChrome.getWidth() * mScale), (int)(mCenterChrome.getHeight() * mScale), true);

            // The flag is set before scheduling, so the opening animation is queued only once per
            // engine.
            if (!startAnimationFinished) {
                startAnimationFinished = true;
                animationBitmap = animationFrames;
                // The sheet is a 5 by 4 grid of frames; a 1000 x 800 px scaled sheet gives a 200 x
                // 200 px frame rect.
                animationFrameRect = new RectF(0, 0, animationFrames.getWidth() / 5.f, animationFrames.getHeight() / 4.f);
                // Frame 0 stays on screen, and the chrome stays hidden, until the delayed
                // animation runs.
                currentFrame = 0;

                // After 600 ms the keyframes play reversed, the hands return to the clock and the
                // label is revealed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doAnimation(true, true);
                        showInformation = true;
                    }
                }, 600);
            }

            // Each dimension is multiplied by mAndroidAutoScale and then by mScale; for example
            // 100 * 1.0 * 1.2 gives 120 px.
            float containerWidth = resources.getDimension(R.dimen.z8_number_container_width) * mAndroidAutoScale;
            containerWidth *= mScale;
            float containerHeight = resources.getDimension(R.dimen.z8_number_container_height) * mAndroidAutoScale;
            containerHeight *= mScale;
            float containerX = resources.getDimension(R.dimen.z8_number_container_offset_x) * mAndroidAutoScale;
            containerX *= mScale;
            float containerY = resources.getDimension(R.dimen.z8_number_container_offset_y) * mAndroidAutoScale;
            containerY *= mScale;
            mTextPaint.setColor(getColor(R.color.info_text_color));
            // The label is rebuilt on every surface change with the shared text paint. Its text is
            // reset to "0 steps" until the next sensor event or tap.
            mInformationContainer = new Label(mTextPaint, new RectF(containerX, containerY, containerX + containerWidth, containerY + containerHeight));
            mInformationContainer.setString("0 steps");
        }


        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            super.onDraw(canvas, bounds);
            // The base draws first, so the label and the chrome land on top of its output.
            if (!mAmbient && showInformation) {
                mInformationContainer.draw(canvas);
            }

            // The chrome is centered by subtracting half of its width and height (integer
            // division) from the center point.
            if (currentFrame <= -1 && !mAmbient) {
                canvas.drawBitmap(mCenterChrome, mCenterX - mCenterChrome.getWidth() / 2, mCenterY - mCenterChrome.getHeight() / 2, antiAliasing);
            }
        }

        /**
         * reverse is passed to keyFrameAnimation. If minuteHandToClock is false, the hands sweep
         * to zeroKmHAngle first and the keyframes follow. If it is true, the keyframes play first
         * and the hands then sweep back to the current time. The whole call does nothing while
         * blockingAnimation is set.
         */
        private void doAnimation(final boolean reverse, final boolean minuteHandToClock) {
            if (!blockingAnimation) {
                if (!minuteHandToClock) {
                    blockingAnimation = true;
                    mInformationContainer.setString("0 steps");
                    invalidate();
                    blockingAnimation = false;

                    Log.d("DBG", "Move hands to 0");
                    // Both hands sweep over 1000 ms, but only the hour hand carries a listener, so
                    // the keyframes start when that sweep ends.
                    accelerateMinuteHand(getMinuteRotation(), zeroKmHAngle, 1000, false, true, null);
                    accelerateHourHand(getHourRotation(), zeroKmHAngle, 1000, false, true, new SimpleAnimatorListener() {
                        @Override
                        protected void onAnimationFinished(Animator animation) {
                            Log.d("DBG", "Hands moved to 0 finished");
                            // Clears the label so no text shows while the keyframes play.
                            mInformationContainer.setString("");
                            keyFrameAnimation(animationFrames, reverse, null);
                        }
                    });
                } else {
                    Log.d("DBG", "Starting Keyframe");
                    mInformationContainer.setString("");
                    keyFrameAnimation(animationFrames, reverse, new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationFinished(Animator animation) {
                            Log.d("DBG", "Keyframe finished");
                            if (minuteHandToClock) {
                                // blockingAnimation stays true during the 1000 ms return sweep,
                                // holding off taps, label updates from the sensor and new
                                // animations. The hour hand's listener clears it.
                                blockingAnimation = true;
                                mInformationContainer.setString(String.valueOf(totalSteps) + " steps");
                                invalidate();
                                accelerateMinuteHand(zeroKmHAngle, getMinuteRotation(), 1000, false, false, null);
                                accelerateHourHand(zeroKmHAngle, getHourRotation(), 1000, false, false, new SimpleAnimatorListener() {
                                    @Override
                                    protected void onAnimationFinished(Animator animation) {
                                        blockingAnimation = false;
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }
}
