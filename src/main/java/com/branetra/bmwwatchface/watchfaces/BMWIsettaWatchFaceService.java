/*
 * Builds an Isetta-themed engine on top of BaseWatchFaceService.Engine. onCreate loads the
 * bitmaps, hand offsets and a digital font. onSurfaceChanged lays out five odometer digit boxes
 * once the size is known, and onDraw draws the rolling odometer beneath the hands that the parent
 * draws. A single tap switches the odometer between the sensor step count and a "ddMMM" date, and
 * a double tap runs doAnimation, which chains hand sweeps and a keyframe sprite animation through
 * animator listeners. The shared currentFrame and blockingAnimation state decides the direction of
 * each animation and blocks taps while the hands move. mInformationContainer, used by drawing and
 * both listeners, is created in onSurfaceChanged.
 */
package com.branetra.bmwwatchface.watchfaces;

import android.animation.Animator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.SensorEvent;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.branetra.bmwwatchface.R;
import com.branetra.bmwwatchface.base.BaseWatchFaceService;
import com.branetra.bmwwatchface.misc.Information;
import com.branetra.bmwwatchface.misc.RollingNumbers;
import com.branetra.bmwwatchface.misc.SimpleAnimatorListener;
import com.branetra.bmwwatchface.misc.SimpleSensorListener;
import com.branetra.bmwwatchface.misc.SimpleTabListener;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Isetta watch face with an odometer showing steps or the date and a keyframe animation in addition to the
 * background and the hands.
 */
public class BMWIsettaWatchFaceService extends BaseWatchFaceService {

  @Override
  public BaseWatchFaceService.Engine onCreateEngine() {
    // Each call returns a new inner Engine that shares the outer service's resources and assets.
    return new Engine();
  }

  public class Engine extends BaseWatchFaceService.Engine {

    /**
     * Angle in degrees at which doAnimation parks both hands before the keyframe plays, and from
     * which it sweeps them back afterwards.
     */
    private static final float zeroKmHAngle = -45;
    /**
     * Sprite sheet of keyframes; onSurfaceChanged replaces it with a copy scaled by mScale and
     * slices it as a grid of 5 columns by 4 rows.
     */
    private Bitmap animationFrames;
    /**
     * Set at creation, so a double tap within the first 2000 ms is ignored just like one too soon
     * after an earlier animation.
     */
    private long lastAnimationTimestamp;

    private boolean showDate = false;
    private RollingNumbers mInformationContainer;
    private Information informationManager;
    private int totalSteps = 0;
    /**
     * Passed to RollingNumbers.draw; it is true while the odometer resets to "00000" and false
     * once the steps come back.
     */
    private boolean labelBackwards = false;

    @Override
    public void onCreate(SurfaceHolder holder) {
      super.onCreate(holder);
      lastAnimationTimestamp = System.currentTimeMillis();

      Resources resources = BMWIsettaWatchFaceService.this.getResources();
      mBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.isetta_background);

      // Use a different background for inactive mode
      mGrayBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.isetta_inactive_background);

      mHourHand = BitmapFactory.decodeResource(resources, R.drawable.isetta_hour_hand);
      mInactiveHourHand = BitmapFactory.decodeResource(resources, R.drawable.isetta_inactive_hour_hand);
      mHourHandOffset = resources.getDimension(R.dimen.isetta_hour_hand_vertical_offset);

      mMinuteHand = BitmapFactory.decodeResource(resources, R.drawable.isetta_minute_hand);
      mInactiveMinuteHand = BitmapFactory.decodeResource(resources, R.drawable.isetta_inactive_minute_hand);
      mMinuteHandOffset = resources.getDimension(R.dimen.isetta_minute_hand_vertical_offset);

      animationFrames = BitmapFactory.decodeResource(resources, R.drawable.isetta_animation);

      informationManager = new Information();

      mTabListener = new SimpleTabListener() {
        @Override
        public void onSingleTab() {
          // Taps are ignored while the hands are moving or a keyframe is still on screen
          // (currentFrame above -1).
          if (!blockingAnimation && currentFrame <= -1) {
            showDate = !showDate;
            if (showDate) {
              // With Locale.US and upper-casing, the fifth of March gives "05MAR", whose five
              // characters fill the five odometer boxes.
              String dateString =
                  new SimpleDateFormat("ddMMM", Locale.US).format(mCalendar.getTime()).toUpperCase();
              mInformationContainer.setNumber(dateString);
            }
            else {
              mInformationContainer.setNumber(String.valueOf(totalSteps));
            }
            invalidate();
          }
        }

        @Override
        public void onDoubleTab() {

          // If enough time has passed
          if (System.currentTimeMillis() - lastAnimationTimestamp > 2000) {
            lastAnimationTimestamp = System.currentTimeMillis();
            // A keyframe still on screen means the hands are parked, so play it in reverse and then
            // sweep the hands back; otherwise park the hands first.
            boolean reverse = currentFrame > -1;
            Log.d("DBG", String.valueOf(reverse));
            // Both flags get the same value, so a visible keyframe is played backwards before the
            // hands return, and otherwise the hands are parked before it plays forwards.
            doAnimation(reverse, reverse);
          }
        }
      };

      // Updates the step count whenever the sensor reports a new value
      informationManager.getStepsCount(BMWIsettaWatchFaceService.this.getApplication(), stepsListener = new SimpleSensorListener() {
        @Override
        protected void sensorChanged(SensorEvent event) {
          // The sensor reports steps as a float in values[0]; the cast truncates it.
          totalSteps = (int) event.values[0];
          // While the date is showing, only totalSteps is updated, so the next toggle shows the
          // current count.
          if (!showDate) {
            mInformationContainer.setNumber(String.valueOf(totalSteps));
          }
          invalidate();
        }
      });

      Typeface font = Typeface.createFromAsset(BMWIsettaWatchFaceService.this.getAssets(), "csl3_font.ttf");
      mTextPaint.setTypeface(font);

      mDropHandShadow = false;
    }

    /**
     * Public hooks to compute view metrics
     */
    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      super.onSurfaceChanged(holder, format, width, height);

      Resources resources = BMWIsettaWatchFaceService.this.getResources();

      // Enlarge the text for the digital font
      mTextPaint.setTextSize(mTextPaint.getTextSize() * 1.2f);

      animationFrames = Bitmap.createScaledBitmap(animationFrames, (int) (animationFrames.getWidth() * mScale), (int) (animationFrames.getHeight() * mScale), true);
      // Every box is scaled by both mAndroidAutoScale and mScale, and the five boxes share width,
      // height and top edge, differing only in their left x.
      float numberContainerW = resources.getDimension(R.dimen.isetta_number_container_width) * mAndroidAutoScale * mScale;
      float numberContainerH = resources.getDimension(R.dimen.isetta_number_container_height) * mAndroidAutoScale * mScale;
      float drawYOffset = resources.getDimension(R.dimen.isetta_odometer_number_y) * mAndroidAutoScale * mScale;
      float drawXOffset1 = resources.getDimension(R.dimen.isetta_odometer_number1_x) * mAndroidAutoScale * mScale;
      float drawXOffset2 = resources.getDimension(R.dimen.isetta_odometer_number2_x) * mAndroidAutoScale * mScale;
      float drawXOffset3 = resources.getDimension(R.dimen.isetta_odometer_number3_x) * mAndroidAutoScale * mScale;
      float drawXOffset4 = resources.getDimension(R.dimen.isetta_odometer_number4_x) * mAndroidAutoScale * mScale;
      float drawXOffset5 = resources.getDimension(R.dimen.isetta_odometer_number5_x) * mAndroidAutoScale * mScale;
      RectF[] odometerNumberContainerBounds = new RectF[]{
          new RectF(drawXOffset1, drawYOffset, drawXOffset1 + numberContainerW, drawYOffset + numberContainerH),
          new RectF(drawXOffset2, drawYOffset, drawXOffset2 + numberContainerW, drawYOffset + numberContainerH),
          new RectF(drawXOffset3, drawYOffset, drawXOffset3 + numberContainerW, drawYOffset + numberContainerH),
          new RectF(drawXOffset4, drawYOffset, drawXOffset4 + numberContainerW, drawYOffset + numberContainerH),
          new RectF(drawXOffset5, drawYOffset, drawXOffset5 + numberContainerW, drawYOffset + numberContainerH)
      };
      // One box per digit, all drawn with the shared text paint.
      mInformationContainer = new RollingNumbers(mTextPaint, odometerNumberContainerBounds);
      mInformationContainer.setNumber("0");

      // The intro runs once per engine: the flag is set straight away, so later surface changes
      // skip this block.
      if (!startAnimationFinished) {
        startAnimationFinished = true;
        animationBitmap = animationFrames;
        // A frame is a fifth of the sheet's width and a quarter of its height; for example, a
        // 1000x800 sheet gives 200x200 frames.
        animationFrameRect = new RectF(0, 0, animationFrames.getWidth() / 5f, animationFrames.getHeight() / 4f);
        currentFrame = 0;

        // Start the intro animation after a short delay
        new Handler().postDelayed(new Runnable() {
          public void run() {
            // Plays the keyframe backwards from frame 0, then restores the step count and sweeps
            // the hands from zeroKmHAngle to the current time.
            doAnimation(true, true);
          }
        }, 600);

      }
    }

    /** Draws the odometer before the parent draws the hands. */
    @Override
    public void onDraw(Canvas canvas, Rect bounds) {
      // Draw the background.
      if (!mAmbient) {
        canvas.drawColor(Color.parseColor("#181818"));
        // draw returns true while digits are still rolling, so invalidating requests further
        // frames until they settle.
        if (mInformationContainer.draw(canvas, labelBackwards)) {
          invalidate();
        }
      }

      // Called last, so the parent's hands are drawn over the odometer.
      super.onDraw(canvas, bounds);
    }

    /**
     * Without minuteHandToClock, resets the odometer backwards to "00000", parks both hands at
     * zeroKmHAngle over 1000 ms, then plays the keyframe and leaves the hands parked. With it,
     * plays the keyframe, then restores the step count and sweeps the hands from zeroKmHAngle back
     * to the current time.
     */
    private void doAnimation(boolean reverse, boolean minuteHandToClock) {
      // Does nothing while a sweep holds blockingAnimation.
      if (!blockingAnimation) {
        if (!minuteHandToClock) {
          blockingAnimation = true;
          labelBackwards = true;
          mInformationContainer.setNumber("00000");
          invalidate();
          // The flag is raised and cleared inside this block, so it is already false when the park
          // sweep starts.
          blockingAnimation = false;
          Log.d("DBG", "Move hands to 0");
          // Both sweeps last 1000 ms, and only the hour sweep's listener starts the keyframe.
          accelerateMinuteHand(getMinuteRotation(), zeroKmHAngle, 1000, false, true, null);
          accelerateHourHand(getHourRotation(), zeroKmHAngle, 1000, false, true, new SimpleAnimatorListener() {
            @Override
            protected void onAnimationFinished(Animator animator) {
              Log.d("DBG", "Hands moved to 0 finished");
              // With no listener, nothing follows this keyframe, and the hands stay at
              // zeroKmHAngle until the next double tap.
              keyFrameAnimation(animationFrames, reverse, null);
            }
          });
        }
        else {
          Log.d("DBG", "Starting Keyframe");
          keyFrameAnimation(animationFrames, reverse, new SimpleAnimatorListener() {
            @Override
            public void onAnimationFinished(Animator animator) {
              Log.d("DBG", "Keyframe finished");
              if (minuteHandToClock) {
                // Holds off single taps and further doAnimation calls until the hour sweep's
                // listener clears it.
                blockingAnimation = true;
                labelBackwards = false;
                mInformationContainer.setNumber(String.valueOf(totalSteps));
                invalidate();
                accelerateMinuteHand(zeroKmHAngle, getMinuteRotation(), 1000, false, false, null);
                accelerateHourHand(zeroKmHAngle, getHourRotation(), 1000, false, false, new SimpleAnimatorListener() {
                  @Override
                  protected void onAnimationFinished(Animator animator) {
                    // Only the hour sweep clears the block, which works because the minute sweep
                    // has the same 1000 ms duration.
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
