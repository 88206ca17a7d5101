/*
 * Watch face engine that adds, around the base class's drawing, a five-slot rolling odometer
 * showing steps or the date, a three-slot rolling battery percentage with a percent sign, and a
 * centre cap. onCreate loads bitmaps into base-class fields and wires the tap and step sensor
 * callbacks; onSurfaceChanged scales bitmaps, builds slot rectangles from dimension resources and,
 * on its first call, schedules a start-up sequence. onDraw paints the labels, requests frames
 * while they roll, then lets the base class draw. doAnimation chains hand moves, a keyframe sprite
 * animation and label rolls, with blockingAnimation keeping taps out while hands return.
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

public class BMWCSL3WatchFaceService extends BaseWatchFaceService {

    @Override
    public BaseWatchFaceService.Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends BaseWatchFaceService.Engine {

        /**
         * Battery level is re-read at most once per 30 seconds, from onDraw.
         */
        private static final long batteryInterval = 30000;


        private RollingNumbers mOdometer;
        private RollingNumbers mBatteryLabel;
        private SegmentedLabel mDateLabel;
        private Bitmap mCenterChrome;
        /**
         * Sprite sheet for the keyframe animation, laid out as 5 columns by 4 rows of frames.
         */
        private Bitmap animationFrames;
        private Bitmap percentSymbol;
        private RectF percentSymbolContainer;

        private Information informationManager;
        /**
         * True while the odometer shows the date instead of the step count.
         */
        private boolean showDate = false;
        private int totalSteps = 0;
        /**
         * Time of the last accepted double tap; set in onCreate, so double taps in the first two
         * seconds are ignored.
         */
        private long lastAnimationTimestamp;
        /**
         * Starts at 0, so the first interactive draw reads the battery at once.
         */
        private long lastBatteryUpdate;
        /**
         * Direction handed to both labels' draw: true while they roll down to zeros, false while
         * rolling back up.
         */
        private boolean labelBackwards = false;
        /**
         * Kept so the battery label can roll back to the last reading after the hands return to
         * the clock.
         */
        private int lastBatteryLevel = 0;


        @Override
        public void onCreate(SurfaceHolder holder)
        {
            super.onCreate(holder);

            lastAnimationTimestamp = System.currentTimeMillis();
            Resources resources = BMWCSL3WatchFaceService.this.getResources();
            mBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.csl_3_background);
            mGrayBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.csl_3_inactive_background);
            mHourHand = BitmapFactory.decodeResource(resources, R.drawable.csl_3_hour_hand);
            mInactiveHourHand = BitmapFactory.decodeResource(resources, R.drawable.csl_3_inactive_hour_hand);
            mHourHandOffset = resources.getDimension(R.dimen.csl_3_hour_hand_vertical_offset);
            mMinuteHand = BitmapFactory.decodeResource(resources, R.drawable.csl_3_minute_hand);
            mInactiveMinuteHand = BitmapFactory.decodeResource(resources, R.drawable.csl_3_inactive_minute_hand);
            mMinuteHandOffset = resources.getDimension(R.dimen.csl_3_minute_hand_vertical_offset);
            mCenterChrome = BitmapFactory.decodeResource(resources, R.drawable.csl_3_chrome_center);
            percentSymbol = BitmapFactory.decodeResource(resources, R.drawable.csl_3_ic_percent);
            animationFrames = BitmapFactory.decodeResource(resources, R.drawable.csl_3_animation);

            informationManager = new Information();


            mTabListener = new SimpleTabListener() {
                @Override
                public void onDoubleTab() {
                    // Double taps closer than 2000 ms to the previous accepted one are dropped.
                    if(System.currentTimeMillis() - lastAnimationTimestamp > 2000) {
                        lastAnimationTimestamp = System.currentTimeMillis();
                        // With currentFrame above -1, as set before the start-up sequence, the
                        // keyframes run with reverse set and the hands then return to the clock;
                        // at -1 or below, the hands go to 203 first and the keyframes run with
                        // reverse false.
                        boolean reverse = currentFrame > -1;
                        Log.d("DBG", String.valueOf(reverse));
                        doAnimation(reverse, reverse);
                    }
                }

                @Override
                public void onSingleTab() {
                    // Ignored during a blocking animation and whenever currentFrame is above -1.
                    if(!blockingAnimation && currentFrame <= -1) {
                        showDate = !showDate;

                        if(showDate) {
                            // The US locale keeps month abbreviations in English; e.g. 5 March
                            // formats as 05Mar, upper-cased to 05MAR, filling the five odometer
                            // slots with letters that widen its wheels to 36 symbols.
                            SimpleDateFormat format = new SimpleDateFormat("ddMMM", Locale.US);
                            String date = format.format(mCalendar.getTime()).toUpperCase();
                            mOdometer.setNumber(date);
                        } else {
                            mOdometer.setNumber(String.valueOf(totalSteps));
                        }
                        invalidate();
                    }
                }
            };

            informationManager.getStepsCount(getApplication(), stepsListener = new SimpleSensorListener() {
                @Override
                protected void sensorChanged(SensorEvent event) {
                    // The step counter reports a cumulative total as a float; only its last five
                    // digits fit the odometer, e.g. 123456 shows 23456.
                    totalSteps = (int)event.values[0];
                    // While the date is shown the count is only stored, and appears when a single
                    // tap switches back.
                    if(!showDate)
                        mOdometer.setNumber(String.valueOf(totalSteps));
                    invalidate();
                }
            });

            Typeface font = Typeface.createFromAsset(getAssets(), "csl3_font.ttf");

            mTextPaint.setTypeface(font);

            mDropHandShadow = true;
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // Hand shadow sits 3 dp right and 1 dp up, converted to pixels for this screen's
            // density.
            mHandShadowOffset = new PointF(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -1, metrics));
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            Resources resources = BMWCSL3WatchFaceService.this.getResources();

            percentSymbol = Bitmap.createScaledBitmap(percentSymbol, (int)(percentSymbol.getWidth() * mScale), (int)(percentSymbol.getHeight() * mScale), true);
            animationFrames = Bitmap.createScaledBitmap(animationFrames, (int)(animationFrames.getWidth() * mScale), (int)(animationFrames.getHeight() * mScale), true);
            mCenterChrome = Bitmap.createScaledBitmap(mCenterChrome, (int)(mCenterChrome.getWidth() * mScale), (int)(mCenterChrome.getHeight() * mScale), true);

            float number_container_w = resources.getDimension(R.dimen.csl_3_number_container_width);
            float number_container_h = resources.getDimension(R.dimen.csl_3_number_container_height);

            // Setup odometer
            float y = resources.getDimension(R.dimen.csl_3_odometer_number_y);
            float x1 = resources.getDimension(R.dimen.csl_3_odometer_number1_x);
            float x2 = resources.getDimension(R.dimen.csl_3_odometer_number2_x);
            float x3 = resources.getDimension(R.dimen.csl_3_odometer_number3_x);
            float x4 = resources.getDimension(R.dimen.csl_3_odometer_number4_x);
            float x5 = resources.getDimension(R.dimen.csl_3_odometer_number5_x);

            // Every coordinate and the slot size get the same factor, so the rectangles keep their
            // positions relative to each other.
            y *= mAndroidAutoScale *mScale;
            x1 *= mAndroidAutoScale *mScale;
            x2 *= mAndroidAutoScale * mScale;
            x3 *= mAndroidAutoScale * mScale;
            x4 *= mAndroidAutoScale * mScale;
            x5 *= mAndroidAutoScale * mScale;

            // Scale number containers
            number_container_w *= mAndroidAutoScale *mScale;
            number_container_h *= mAndroidAutoScale *mScale;

            // Five rectangles, left to right; RollingNumbers fills them from the last one, so the
            // rightmost digit lands in numberContainerBounds[4].
            RectF[] numberContainerBounds = new RectF[5];
            numberContainerBounds[0] = new RectF(x1, y, x1 + number_container_w, y + number_container_h);
            numberContainerBounds[1] = new RectF(x2, y, x2 + number_container_w, y + number_container_h);
            numberContainerBounds[2] = new RectF(x3, y, x3 + number_container_w, y + number_container_h);
            numberContainerBounds[3] = new RectF(x4, y, x4 + number_container_w, y + number_container_h);
            numberContainerBounds[4] = new RectF(x5, y, x5 + number_container_w, y + number_container_h);

            mOdometer = new RollingNumbers(mTextPaint, numberContainerBounds);
            mOdometer.setNumber("0");

            // The date label shares the odometer rectangles.
            mDateLabel = new SegmentedLabel(mTextPaint, numberContainerBounds);
            mDateLabel.setString("0");

            // Setup battery
            float battery_y = resources.getDimension(R.dimen.csl_3_battery_number_y);
            float battery_x1 = resources.getDimension(R.dimen.csl_3_battery_number1_x);
            float battery_x2 = resources.getDimension(R.dimen.csl_3_battery_number2_x);
            float battery_x3 = resources.getDimension(R.dimen.csl_3_battery_number3_x);
            float percent_x = resources.getDimension(R.dimen.csl_3_battery_percent_x);

            battery_y *= mAndroidAutoScale *mScale;
            battery_x1 *= mAndroidAutoScale *mScale;
            battery_x2 *= mAndroidAutoScale *mScale;
            battery_x3 *= mAndroidAutoScale *mScale;
            percent_x *= mAndroidAutoScale *mScale;

            // Three battery slots reuse the odometer's slot size; 100 percent uses all three,
            // lower levels get leading zeros, e.g. 87 shows as 087.
            RectF[] batteryContainerBounds = new RectF[3];
            batteryContainerBounds[0] = new RectF(battery_x1, battery_y, battery_x1 + number_container_w, battery_y + number_container_h);
            batteryContainerBounds[1] = new RectF(battery_x2, battery_y, battery_x2 + number_container_w, battery_y + number_container_h);
            batteryContainerBounds[2] = new RectF(battery_x3, battery_y, battery_x3 + number_container_w, battery_y + number_container_h);

            mBatteryLabel = new RollingNumbers(mTextPaint, batteryContainerBounds);
            mBatteryLabel.setNumber("0");

            // The percent sign gets a slot-sized box so it can be centred like a digit.
            percentSymbolContainer = new RectF(percent_x, battery_y, percent_x + number_container_w, battery_y + number_container_h);


            // Runs only on the first surface change: the sprite sheet goes to the base class with
            // a frame a fifth of the sheet wide and a quarter high, and 600 ms later
            // doAnimation(true, true) plays the keyframes with reverse set and then returns the
            // hands to the clock.
            if(!startAnimationFinished) {
                startAnimationFinished = true;
                animationBitmap = animationFrames;
                animationFrameRect = new RectF(0, 0, animationFrames.getWidth() / 5f, animationFrames.getHeight() / 4f);
                currentFrame = 0;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doAnimation(true, true);
                    }
                }, 600);
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            if(!mAmbient) {


                // Battery is polled at most every 30 seconds and only in interactive mode; a
                // fractional percentage is truncated, e.g. 87.9 becomes 87.
                if(System.currentTimeMillis() > (lastBatteryUpdate + batteryInterval)) {
                    lastBatteryUpdate = System.currentTimeMillis();
                    lastBatteryLevel = (int)informationManager.getBatteryLevel(getApplication());
                    mBatteryLabel.setNumber(String.valueOf(lastBatteryLevel));
                }


                canvas.drawColor(Color.parseColor("#181818"));

                // Each label returns true while it still needs frames, so invalidate keeps redraws
                // coming until both rolls finish.
                if (mOdometer.draw(canvas, labelBackwards))
                    invalidate();

                if (mBatteryLabel.draw(canvas, labelBackwards))
                    invalidate();

                canvas.drawBitmap(percentSymbol, percentSymbolContainer.centerX() - (percentSymbol.getWidth() / 2f), percentSymbolContainer.centerY() - (percentSymbol.getHeight() / 2f), antiAliasing);
            }

            // Everything the base class draws goes on top of the labels.
            super.onDraw(canvas, bounds);


            // The centre cap is drawn last, and only when currentFrame is -1 or below and the face
            // is interactive.
            if(currentFrame <= -1) {
                if (!mAmbient)
                    canvas.drawBitmap(mCenterChrome, mCenterX - (mCenterChrome.getWidth() / 2), mCenterY - (mCenterChrome.getHeight() / 2), antiAliasing);
            }

        }

        /**
         * reverse is passed to keyFrameAnimation unchanged; minuteHandToClock picks the order.
         * When false, both labels roll down to zeros and the hands move from the current time to
         * 203 over 1000 ms before the keyframes play. When true, the keyframes play first, then
         * the labels roll back up to the stored steps and battery and the hands move from 203 to
         * the current time.
         */
        private void doAnimation(final boolean reverse, final boolean minuteHandToClock) {
            // Nothing happens while a blocking hand move is running.
            if(!blockingAnimation) {

                if(!minuteHandToClock) {
                    blockingAnimation = true;
                    labelBackwards = true;
                    mOdometer.setNumber("00000");
                    mBatteryLabel.setNumber("000");
                    invalidate();

                    blockingAnimation = false;

                    Log.d("DBG", "Move hands to 0");
                    // Only the hour hand's listener chains the keyframes; both hand moves share
                    // the 1000 ms duration.
                    accelerateMinuteHand(getMinuteRotation(), 203, 1000, false, true, null);
                    accelerateHourHand(getHourRotation(), 203, 1000, false, true, new SimpleAnimatorListener() {
                        @Override
                        protected void onAnimationFinished(Animator animation) {
                            Log.d("DBG", "Hands moved to 0 finished");
                            keyFrameAnimation(animationFrames, reverse, null);
                        }
                    });
                }
                else {
                    Log.d("DBG", "Starting Keyframe");
                    keyFrameAnimation(animationFrames, reverse, new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationFinished(Animator animation) {
                            Log.d("DBG", "Keyframe finished");

                            // blockingAnimation stays set from here until the hour hand reaches
                            // the current time, which shuts out single taps and further
                            // doAnimation calls.
                            if(minuteHandToClock) {
                                blockingAnimation = true;
                                labelBackwards = false;
                                mOdometer.setNumber(String.valueOf(totalSteps));
                                mBatteryLabel.setNumber(String.valueOf(lastBatteryLevel));
                                invalidate();

                                accelerateMinuteHand(203, getMinuteRotation(), 1000, false, false, null);
                                accelerateHourHand(203, getHourRotation(), 1000, false, false, new SimpleAnimatorListener() {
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
