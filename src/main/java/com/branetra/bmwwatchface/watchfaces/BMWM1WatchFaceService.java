/*
 * Extends the base watch-face engine with bitmaps, an odometer row and a battery row, all scaled
 * by mAndroidAutoScale and mScale. onSurfaceChanged builds the label cells and, on the first
 * surface only, posts a start-up animation 600 ms later. Each interactive onDraw fills a dark
 * background, draws both labels and the percent symbol, then lets the base onDraw draw on top.
 * Taps and a step sensor listener change what the odometer shows. doAnimation, the tap listener
 * and onDraw share currentFrame, blockingAnimation and labelBackwards, so one animation runs at a
 * time and the labels roll in a matching direction.
 */
package com.branetra.bmwwatchface.watchfaces;

import android.animation.Animator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.branetra.bmwwatchface.misc.RollingNumbers;
import com.branetra.bmwwatchface.misc.SegmentedLabel;
import com.branetra.bmwwatchface.misc.SimpleAnimatorListener;
import com.branetra.bmwwatchface.misc.SimpleSensorListener;
import com.branetra.bmwwatchface.misc.SimpleTabListener;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Watch-face service whose only job here is to hand the system the nested Engine.
 */
public class BMWM1WatchFaceService extends BaseWatchFaceService {
    @Override
    public BaseWatchFaceService.Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends BaseWatchFaceService.Engine {
        /**
         * Start time of the last animation, used as a 2000 ms debounce for double taps; it is set
         * in onCreate, so double taps in the first two seconds are ignored too.
         */
        private long lastAnimationTimestamp;
        /**
         * Chooses what the odometer shows: the date when true, the step count when false; sensor
         * updates leave the odometer alone while it is true.
         */
        private boolean showDate = false;

        private RollingNumbers mOdometer, mBatteryLabel;
        private SegmentedLabel mDateLabel;

        private Information informationManager;
        /**
         * Latest step sensor reading, kept even while the date is shown so switching back or
         * finishing an animation shows a current value.
         */
        private int totalSteps = 0;

        /**
         * Passed to both labels' draw calls: true while the hands sweep out, false once the labels
         * are restored.
         */
        private boolean labelBackwards = false;
        /**
         * Battery level is read at most once every 30000 ms (30 s), and only from interactive
         * draws.
         */
        private static final long batteryInterval = 30000;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            lastAnimationTimestamp = System.currentTimeMillis();

            Resources resources = BMWM1WatchFaceService.this.getResources();

            // These bitmaps are decoded at full resource size; percentSymbol and animationFrames
            // are rescaled by mScale in onSurfaceChanged.
            mBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.m1_background);
            mGrayBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.m1_inactive_background);

            mHourHand = BitmapFactory.decodeResource(resources, R.drawable.m1_hour_hand);
            mInactiveHourHand = BitmapFactory.decodeResource(resources, R.drawable.m1_inactive_hour_hand);
            mHourHandOffset = resources.getDimension(R.dimen.m1_hour_hand_vertical_offset);

            mMinuteHand = BitmapFactory.decodeResource(resources, R.drawable.m1_minute_hand);
            mInactiveMinuteHand = BitmapFactory.decodeResource(resources, R.drawable.m1_inactive_minute_hand);
            mMinuteHandOffset = resources.getDimension(R.dimen.m1_minute_hand_vertical_offset);

            percentSymbol = BitmapFactory.decodeResource(resources, R.drawable.csl_3_ic_percent);
            animationFrames = BitmapFactory.decodeResource(resources, R.drawable.m1_animation);

            informationManager = new Information();

            //Tap listener: double tap plays the animation, single tap toggles steps count and date
            mTabListener = new SimpleTabListener() {
                @Override
                public void onDoubleTab() {
                    if (System.currentTimeMillis() - lastAnimationTimestamp > 2000) {
                        lastAnimationTimestamp = System.currentTimeMillis();
                        // reverse is true when currentFrame is above -1, and the same value goes
                        // to both doAnimation arguments, so successive double taps alternate
                        // between the run-out path and the return path.
                        boolean reverse = currentFrame > -1;
                        Log.d("DBG", String.valueOf(reverse));
                        doAnimation(reverse, reverse);
                    }
                }

                @Override
                public void onSingleTab() {
                    //Block tap action while animated
                    if (!blockingAnimation) {

                        //tapping the screen alternate between steps count and date
                        if (currentFrame <= -1) {
                            showDate = !showDate;
                            if (showDate) {
                                // The date is formatted with the US locale and upper-cased. For
                                // example, 5 March becomes "05MAR", five characters for the six
                                // odometer cells.
                                String date = new SimpleDateFormat("ddMMM", Locale.US).format(mCalendar.getTime()).toUpperCase();
                                mOdometer.setNumber(date);
                            } else {
                                mOdometer.setNumber(String.valueOf(totalSteps));
                            }
                            invalidate();
                        }
                    }
                }
            };

            //listen to sensor to update the steps count
            informationManager.getStepsCount(getApplication(), stepsListener = new SimpleSensorListener() {
                @Override
                protected void sensorChanged(SensorEvent event) {
                    // The sensor value is a float; it is truncated to an int step count.
                    totalSteps = (int) event.values[0];
                    if (!showDate) {
                        mOdometer.setNumber(String.valueOf(totalSteps));
                    }
                    // The redraw happens even when the date is shown, although only the stored
                    // count changed.
                    invalidate();
                }
            });

            //set the text font to csl3 font
            Typeface font = Typeface.createFromAsset(getAssets(), "csl3_font.ttf");
            mTextPaint.setTypeface(font);
            mDropHandShadow = true;
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // Hand shadows sit 3 dp right and 1 dp up, converted to pixels; at density 2 this
            // gives an offset of (6, -2) px.
            mHandShadowOffset = new PointF(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -1, metrics));
        }

        private Bitmap percentSymbol, animationFrames;
        private RectF percentSymbolContainer;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            Resources resources = BMWM1WatchFaceService.this.getResources();

            // Scales the loaded bitmaps by mScale; the result replaces the field that is then used
            // for drawing and frame sizing.
            percentSymbol = Bitmap.createScaledBitmap(percentSymbol, (int) (percentSymbol.getWidth() * mScale), (int) (percentSymbol.getHeight() * mScale), true);
            animationFrames = Bitmap.createScaledBitmap(animationFrames, (int) (animationFrames.getWidth() * mScale), (int) (animationFrames.getHeight() * mScale), true);
            // startAnimationFinished makes the start-up sequence run only on the first surface
            // change, not on later size changes.
            if (!startAnimationFinished) {
                startAnimationFinished = true;
                animationBitmap = animationFrames;
                // The frame rectangle is one cell of a sprite sheet 5 frames wide and 4 high; a
                // 1000x800 sheet gives a 200x200 frame.
                animationFrameRect = new RectF(0, 0, animationFrames.getWidth() / 5f, animationFrames.getHeight() / 4f);
                // Setting currentFrame to 0 puts the face in its animated state until the reversed
                // key-frame play finishes.
                currentFrame = 0;
                // After 600 ms, doAnimation(true, true) plays the frames in reverse and then
                // sweeps the hands back to the current time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doAnimation(true, true);
                    }
                }, 600);
            }

            // Every layout dimension is multiplied by both scale factors. For example, 20 px at
            // scales 1.1 and 1.5 becomes 33 px.
            float containerWidth = resources.getDimension(R.dimen.m1_number_container_width) * mAndroidAutoScale * mScale;
            float containerHeight = resources.getDimension(R.dimen.m1_number_container_height) * mAndroidAutoScale * mScale;

            //Setup odometer display
            float top = resources.getDimension(R.dimen.m1_odometer_number_y) * mAndroidAutoScale * mScale;
            float left1 = resources.getDimension(R.dimen.m1_odometer_number1_x) * mAndroidAutoScale * mScale;
            float left2 = resources.getDimension(R.dimen.m1_odometer_number2_x) * mAndroidAutoScale * mScale;
            float left3 = resources.getDimension(R.dimen.m1_odometer_number3_x) * mAndroidAutoScale * mScale;
            float left4 = resources.getDimension(R.dimen.m1_odometer_number4_x) * mAndroidAutoScale * mScale;
            float left5 = resources.getDimension(R.dimen.m1_odometer_number5_x) * mAndroidAutoScale * mScale;
            float left6 = resources.getDimension(R.dimen.m1_odometer_number6_x) * mAndroidAutoScale * mScale;

            // Six odometer cells, one per character, all the same size and aligned on the same top
            // edge.
            RectF[] containerBounds = new RectF[6];
            // Each cell extends downward from top by containerHeight. The six cells differ only
            // in x.
            containerBounds[0] = new RectF(left1, top, left1 + containerWidth, top + containerHeight);
            containerBounds[1] = new RectF(left2, top, left2 + containerWidth, top + containerHeight);
            containerBounds[2] = new RectF(left3, top, left3 + containerWidth, top + containerHeight);
            containerBounds[3] = new RectF(left4, top, left4 + containerWidth, top + containerHeight);
            containerBounds[4] = new RectF(left5, top, left5 + containerWidth, top + containerHeight);
            containerBounds[5] = new RectF(left6, top, left6 + containerWidth, top + containerHeight);
            mOdometer = new RollingNumbers(mTextPaint, containerBounds);
            mOdometer.setNumber("0");
            // The date label is laid out in the same six cells as the odometer.
            mDateLabel = new SegmentedLabel(mTextPaint, containerBounds);
            mDateLabel.setString("0");


            //Setup battery level display
            top = resources.getDimension(R.dimen.m1_battery_number_y) * mAndroidAutoScale * mScale;
            left1 = resources.getDimension(R.dimen.m1_battery_number1_x) * mAndroidAutoScale * mScale;
            left2 = resources.getDimension(R.dimen.m1_battery_number2_x) * mAndroidAutoScale * mScale;
            left3 = resources.getDimension(R.dimen.m1_battery_number3_x) * mAndroidAutoScale * mScale;
            float percentLeft = resources.getDimension(R.dimen.m1_battery_percent_x) * mAndroidAutoScale * mScale;

            // The battery row reuses the odometer cell size, with three digit cells and a fourth
            // cell for the percent symbol at the same top.
            containerBounds = new RectF[3];
            containerBounds[0] = new RectF(left1, top, left1 + containerWidth, top + containerHeight);
            containerBounds[1] = new RectF(left2, top, left2 + containerWidth, top + containerHeight);
            containerBounds[2] = new RectF(left3, top, left3 + containerWidth, top + containerHeight);
            mBatteryLabel = new RollingNumbers(mTextPaint, containerBounds);
            mBatteryLabel.setNumber("0");

            percentSymbolContainer = new RectF(percentLeft, top, percentLeft + containerWidth, top + containerHeight);
        }

        /**
         * The last battery level read is kept so doAnimation can restore the battery label after
         * the run-out zeroes it.
         */
        private int lastBatteryLevel = 0;

        /**
         * Starts at 0, so the first interactive draw reads the battery at once.
         */
        private long lastBatteryUpdate;

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // In ambient mode the background, labels and percent symbol are skipped, and only the
            // base onDraw runs.
            if (!mAmbient) {
                if (System.currentTimeMillis() > (lastBatteryUpdate + batteryInterval)) {
                    //update battery level to the watch face
                    lastBatteryUpdate = System.currentTimeMillis();
                    lastBatteryLevel = (int) informationManager.getBatteryLevel(getApplication());
                    mBatteryLabel.setNumber(String.valueOf(lastBatteryLevel));
                }

                canvas.drawColor(Color.parseColor("#181818"));

                // draw returns true while digits are still rolling, so the face asks for another
                // frame until the label settles.
                if (mOdometer.draw(canvas, labelBackwards)) {
                    invalidate();
                }

                if (mBatteryLabel.draw(canvas, labelBackwards)) {
                    invalidate();
                }

                // Centres the percent bitmap inside its cell, independent of the bitmap's scaled
                // size.
                canvas.drawBitmap(percentSymbol, percentSymbolContainer.centerX() - (percentSymbol.getWidth() / 2f), percentSymbolContainer.centerY() - (percentSymbol.getHeight() / 2f), antiAliasing);
            }

            // Runs last, so whatever the base engine draws lands on top of the background and
            // labels.
            super.onDraw(canvas, bounds);
        }

        /**
         * With minuteHandToClock false, the labels roll to zeros, both hands sweep to 244 and the
         * key frames play. With it true, the key frames play first, then the labels are restored
         * and the hands sweep back to the current time.
         */
        private void doAnimation(final boolean reverse, final boolean minuteHandToClock) {
            if (!blockingAnimation) {
                if (!minuteHandToClock) {
                    blockingAnimation = true;

                    labelBackwards = true;
                    // Five odometer zeros and three battery zeros, with labelBackwards set so the
                    // digits roll the opposite way.
                    mOdometer.setNumber("00000");
                    mBatteryLabel.setNumber("000");
                    invalidate();
                    blockingAnimation = false;

                    Log.d("DBG", "Move hands to 0");
                    // Only the hour-hand sweep carries a listener, so the key-frame play waits for
                    // it; both sweeps last 1000 ms.
                    accelerateMinuteHand(getMinuteRotation(), 244, 1000, false, true, null);
                    accelerateHourHand(getHourRotation(), 244, 1000, false, true, new SimpleAnimatorListener() {
                        @Override
                        protected void onAnimationFinished(Animator animation) {
                            Log.d("DBG", "Hands moved to 0 finished");
                            // With a null listener nothing follows the forward play, and the face
                            // stays on the animation until a later double tap reverses it.
                            keyFrameAnimation(animationFrames, reverse, null);
                        }
                    });
                } else {
                    //start the frame animation
                    Log.d("DBG", "Starting Keyframe");
                    keyFrameAnimation(animationFrames, reverse, new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationFinished(Animator animator) {
                            Log.d("DBG", "Keyframe finished");
                            // Always true on this branch, so the return sweep follows every
                            // key-frame play started here.
                            if (minuteHandToClock) {
                                // Taps and new animations stay blocked from here until the hour
                                // hand's return sweep ends.
                                blockingAnimation = true;
                                labelBackwards = false;
                                mOdometer.setNumber(String.valueOf(totalSteps));
                                mBatteryLabel.setNumber(String.valueOf(lastBatteryLevel));
                                invalidate();
                                // The hands sweep from 244 back to the rotations for the current
                                // time.
                                accelerateMinuteHand(244, getMinuteRotation(), 1000, false, false, null);
                                accelerateHourHand(244, getHourRotation(), 1000, false, false, new SimpleAnimatorListener() {
                                    @Override
                                    protected void onAnimationFinished(Animator animation) {
                                        // Releasing the block here lets single taps and the next
                                        // double-tap animation run again.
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
