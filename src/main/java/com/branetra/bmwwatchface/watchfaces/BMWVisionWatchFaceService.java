package com.branetra.bmwwatchface.watchfaces;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.TextPaint;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.branetra.bmwwatchface.R;
import com.branetra.bmwwatchface.misc.SimpleAnimatorListener;
import com.branetra.bmwwatchface.misc.VisionAction;
import com.branetra.bmwwatchface.misc.VisionTabListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BMWVisionWatchFaceService extends CanvasWatchFaceService {

    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    private static final int MSG_UPDATE_TIME = 0;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds the engine weakly so a queued message does not keep it alive. Messages that arrive
     * after the engine is gone are dropped.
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

    public class Engine extends CanvasWatchFaceService.Engine {

        private final Rect mPeekCardBounds = new Rect();

        private final Handler mUpdateTimeHandler = new EngineHandler(this);

        boolean mIsRound;

        private Paint mBackgroundPaint;

        private Paint antiAliasing;

        private float mCenterX;

        private float mCenterY;

        private Calendar mCalendar;

        private float mScale;

        private float mAndroidAutoScale;

        private int mWidth;

        private int mHeight;


        boolean mAmbient;

        /**
         * A time-zone change moves the calendar to the new default zone and redraws.
         */
        private final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        private boolean mRegisteredTimeZoneReceiver = false;
        private boolean mMuteMode;

        public Engine() {
            super();
        }

        private TextPaint mTextPaint;

        private Bitmap[] backgroundTypes;

        private Bitmap animationFrames;

        private RectF animationFrameRect;

        private boolean[] alreadyScaled;

        private int currentFrameBackground;

        /**
         * -1 means no animation is running. Otherwise it is a cell index from 0 to 19 in the
         * active sprite sheet.
         */
        private int currentFrame = -1;

        int colorIndex = 0;

        private boolean startAnimationFinished = false;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            setWatchFaceStyle(new WatchFaceStyle.Builder(BMWVisionWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(true)
                    .build());
            Resources resources = BMWVisionWatchFaceService.this.getResources();

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(Color.BLACK);

            mCalendar = Calendar.getInstance();

            antiAliasing = new Paint();
            antiAliasing.setFilterBitmap(true);

            mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG
                    | Paint.SUBPIXEL_TEXT_FLAG);
            mTextPaint.setColor(Color.WHITE);

            // Slot 0 is decoded here and slot 1 on demand. A null slot means not yet loaded or
            // already recycled.
            backgroundTypes = new Bitmap[2];

            backgroundTypes[0] = BitmapFactory.decodeResource(resources, R.drawable.vision_boostmode);

            animationFrames = BitmapFactory.decodeResource(resources, R.drawable.vision_animation);

            alreadyScaled = new boolean[] {false, false, false};

            AssetManager assets = BMWVisionWatchFaceService.this.getAssets();
            Typeface font = Typeface.createFromAsset(assets, "vision_font.ttf");
            mTextPaint.setTypeface(font);
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            mIsRound = insets.isRound();
        }

        @Override
        public void onDestroy() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            mAmbient = inAmbientMode;
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            if (inMuteMode != mMuteMode) {
                mMuteMode = inMuteMode;
                invalidate();
            }
        }

        private long lastTap = 0;

        private final VisionRunable singleTapRunnable = new VisionRunable();

        private class VisionRunable implements Runnable {

            private VisionAction visionAction;

            public void setVisionAction(VisionAction visionAction) {
                this.visionAction = visionAction;
            }

            @Override
            public void run() {
                mTabListener.onSingleTab(visionAction);
            }
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            switch (tapType) {
                case WatchFaceService.TAP_TYPE_TAP:

                    long currentTime = AnimationUtils.currentAnimationTimeMillis();

                    // A second tap within 300 ms cancels the pending single tap and counts as a double tap.
                    if (currentTime >= (lastTap + 300)) {
                        final VisionAction visionAction = getVisionAction(x, y);

                        singleTapRunnable.setVisionAction(visionAction);
                        // The single tap is held back 300 ms so a following tap can cancel it and
                        // turn it into a double tap.
                        mUpdateTimeHandler.postDelayed(singleTapRunnable, 300);
                    } else {
                        mUpdateTimeHandler.removeCallbacks(singleTapRunnable);
                        mTabListener.onDoubleTab();
                    }

                    // lastTap moves on every tap, including a double tap. Taps at 0, 200 and 400
                    // ms therefore give one pending single tap that is cancelled at 200, then a
                    // second double tap at 400.
                    lastTap = currentTime;

                    break;
            }
        }

        /**
         * Splits the screen into horizontal thirds, and each third into left and right halves at
         * mCenterX. A tap on the center line counts as right. The middle half of the middle third
         * is CENTER. For a 320 by 320 screen: y below 106 is the top third, y of 212 or more is
         * the bottom, and the middle-third center is x from 80 to 240 inclusive.
         */
        private VisionAction getVisionAction(int x, int y) {

            final boolean left = x < mCenterX;

            int section = 0;

            boolean inCenter = false;

            final int topThird = mHeight / 3;

            if (y < topThird) {
                section = 0;
            } else {
                if (y >= (topThird * 2)) {
                    section = 2;
                } else {
                    section = 1;
                    if (x >= mWidth / 4 && x <= (mWidth / 4 * 3))  {
                        inCenter = true;
                    } else {
                        inCenter = false;
                    }
                }
            }

            VisionAction visionAction;

            if (inCenter) {
                visionAction = VisionAction.CENTER;
            } else {
                if (left && section == 0) {
                    visionAction = VisionAction.FITNESS;
                } else if (!left && section == 0) {
                    visionAction = VisionAction.NOW;
                } else if (left && section == 1) {
                    visionAction = VisionAction.PHONE;
                } else if (!left && section == 1) {
                    visionAction = VisionAction.CALENDAR;
                } else if (left) {
                    visionAction = VisionAction.EMAIL;
                } else {
                    visionAction = VisionAction.MESSAGE;
                }
            }

            return visionAction;
        }

        private VisionTabListener mTabListener = new VisionTabListener() {

            @Override
            public void onDoubleTab() {
                lastAnimationTimestamp = System.currentTimeMillis();
                boolean backwards = currentFrame > -1;
                doAnimation(backwards);
            }

            @Override
            public void onSingleTab(VisionAction action) {
                // Single taps do nothing while the keyframe overlay is shown, including the start
                // animation and the overlay left open after a forward run.
                if (!keyFrameAnimation) {
                    if (action == VisionAction.CENTER){
                        // A centre tap while the background animation runs is dropped, so two
                        // animators never run at once.
                        if (blockingBackgroundAnimation) {
                            return;
                        }

                        colorIndex++;

                        // Cycles through the two backgrounds, 0 then 1 then back to 0.
                        if (colorIndex >= backgroundTypes.length) {
                            colorIndex = 0;
                        }

                        // Slot 1 is only decoded on first use and is scaled by the same mScale as
                        // slot 0 in onSurfaceChanged, so both sheets have matching cell sizes.
                        if (backgroundTypes[colorIndex] == null) {
                            int drawable = 0;

                            if (colorIndex == 0) {
                                drawable = R.drawable.vision_boostmode;
                            } else if (colorIndex == 1) {
                                drawable = R.drawable.vision_easemode;
                            }

                            backgroundTypes[colorIndex] = BitmapFactory.decodeResource(BMWVisionWatchFaceService.this.getResources(), drawable);
                            backgroundTypes[colorIndex] = Bitmap.createScaledBitmap(backgroundTypes[colorIndex],
                                    (int) (backgroundTypes[colorIndex].getWidth() * mScale),
                                    (int) (backgroundTypes[colorIndex].getHeight() * mScale), true);
                        }

                        lastAnimationTimestamp = System.currentTimeMillis();

                        backgroundAnimation();

                        invalidate();

                    } else {
                        handleAction(action);
                    }

                }
            }
        };

        /**
         * Each action maps to a fixed activity by component name, except EMAIL, which uses a
         * mailto SENDTO intent. CENTER maps to nothing here.
         */
        private void handleAction(VisionAction action) {
            Intent intent = null;

            if (action == VisionAction.FITNESS) {
                intent = new Intent();
                intent.setComponent(new ComponentName("com.google.android.apps.fitness", "com.google.android.wearable.fitness.summary.SummaryActivity"));
            } else if (action == VisionAction.NOW) {
                intent = new Intent();
                intent.setComponent(new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.apps.gsa.wearable.now.views.StreamActivity"));
            } else if (action == VisionAction.PHONE) {
                intent = new Intent();
                intent.setComponent(new ComponentName("com.google.android.apps.wearable.phone", "com.google.android.clockwork.phone.dialer.DialerLauncherActivity"));
            } else if (action == VisionAction.CALENDAR) {
                intent = new Intent();
                intent.setComponent(new ComponentName("com.google.android.wearable.app", "com.google.android.clockwork.home.calendar.AgendaActivity"));
            } else if (action == VisionAction.EMAIL) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            } else if (action == VisionAction.MESSAGE) {
                intent = new Intent();
                intent.setComponent(new ComponentName("com.google.android.talk", "com.google.android.wearable.hangouts.MainActivity"));
            }

            if (intent != null) {
                // Starting an activity from a service context needs a new task. Without this flag,
                // startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    BMWVisionWatchFaceService.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(BMWVisionWatchFaceService.this, "Funktion wird nicht unterstützt.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            Resources resources = BMWVisionWatchFaceService.this.getResources();

            mCenterX = width / 2f;
            mCenterY = height / 2f;

            mWidth = width;
            mHeight = height;

            Bitmap bg = BitmapFactory.decodeResource(resources, R.drawable.i8_inactive_background);
            // Scale from the asset width to the surface width. For example, a 400 px wide bitmap
            // on a 320 px surface gives 0.8.
            mScale  = width / ((float) bg.getWidth());

            final float referenceWidth = resources.getDimension(R.dimen.reference_width);

            mAndroidAutoScale = bg.getWidth() / referenceWidth;

            // Text size follows both the bitmap-to-reference ratio and the surface scale. It is
            // then enlarged 2.5 times for the clock digits.
            final float textSize = resources.getDimension(R.dimen.text_size) * mAndroidAutoScale * mScale;
            mTextPaint.setTextSize(textSize * 2.5f);

            // onSurfaceDestroyed drops the sheets, so a new surface loads the active one again.
            if (backgroundTypes == null) {
                backgroundTypes = new Bitmap[2];
                backgroundTypes[colorIndex] = BitmapFactory.decodeResource(resources, colorIndex == 0 ? R.drawable.vision_boostmode : R.drawable.vision_easemode);
            }

            // Only the active slot is scaled here. The other slot is scaled when it is lazily
            // loaded.
            backgroundTypes[colorIndex] = Bitmap.createScaledBitmap(backgroundTypes[colorIndex],
                    (int) (backgroundTypes[colorIndex].getWidth() * mScale),
                    (int) (backgroundTypes[colorIndex].getHeight() * mScale), true);

            // The bitmaps are sprite sheets of 5 columns by 4 rows of frames.
            animationFrameRect = new RectF(0, 0, backgroundTypes[colorIndex].getWidth() / 5f, backgroundTypes[colorIndex].getHeight() / 4f);

            animationFrames = Bitmap.createScaledBitmap(animationFrames,
                    (int) (animationFrames.getWidth() * mScale),
                    (int) (animationFrames.getHeight() * mScale), true);

            // The start animation runs once per engine: frame 0 of the overlay at once, then after
            // 600 ms a backwards run to the idle face.
            if (!startAnimationFinished) {
                startAnimationFinished = true;
                keyFrameAnimation = true;
                currentFrame = 0;
                invalidate();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doAnimation(true);
                    }
                }, 600);
            }
        }

        boolean keyFrameAnimation = false;

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            canvas.drawColor(Color.BLACK);

            // The clock text is drawn only when no animation runs. In ambient mode only the text
            // is drawn, on black.
            if (currentFrame > -1) {
                Log.d("DBG", "Current Frame: " + currentFrame);
                if (keyFrameAnimation) {
                    RectF frameRect = new RectF(animationFrameRect);

                    // Frame index to sheet cell, row-major with 5 columns. For example, frame 7 is
                    // column 2, row 1, and frame 19 is column 4, row 3.
                    int xPos = currentFrame % 5;
                    int yPos = currentFrame / 5;

                    frameRect.offsetTo(xPos * frameRect.width(), yPos * frameRect.height());
                    Rect rect = new Rect();
                    frameRect.round(rect);

                    canvas.drawBitmap(animationFrames, rect, animationFrameRect, mBackgroundPaint);
                } else {
                    RectF frameRect = new RectF(animationFrameRect);

                    int xPos = currentFrame % 5;
                    int yPos = currentFrame / 5;


                    frameRect.offsetTo(xPos * frameRect.width(), yPos * frameRect.height());
                    Rect rect = new Rect();
                    frameRect.round(rect);

                    canvas.drawBitmap(backgroundTypes[colorIndex], rect, animationFrameRect, mBackgroundPaint);
                }
            } else {
                if (!mAmbient) {
                    Log.d("DBG", "Current Frame: " + currentFrame);
                    RectF frameRect = new RectF(animationFrameRect);

                    // With no animation running, the background is the last cell (column 4, row
                    // 3). That is frame 19, the cell the background animation ends on, so the
                    // switch back from animating shows no jump.
                    int xPos = 4;
                    int yPos = 3;

                    frameRect.offsetTo(xPos * frameRect.width(), yPos * frameRect.height());
                    Rect rect = new Rect();
                    frameRect.round(rect);

                    // The slot can be null or recycled after onSurfaceDestroyed, so it is decoded
                    // and scaled again before drawing.
                    if (backgroundTypes[colorIndex] == null || backgroundTypes[colorIndex].isRecycled()) {
                        Log.d("DBG", "Oh Oh !!!!!");
                        int idResource = 0;

                        if (colorIndex == 0) {
                            idResource = R.drawable.vision_boostmode;
                        } else if (colorIndex == 1) {
                            idResource = R.drawable.vision_easemode;
                        }

                        backgroundTypes[colorIndex] = BitmapFactory.decodeResource(BMWVisionWatchFaceService.this.getResources(), idResource);
                        backgroundTypes[colorIndex] = Bitmap.createScaledBitmap(backgroundTypes[colorIndex],
                                (int) (backgroundTypes[colorIndex].getWidth() * mScale),
                                (int) (backgroundTypes[colorIndex].getHeight() * mScale), true);

                        canvas.drawBitmap(backgroundTypes[colorIndex], rect, animationFrameRect, mBackgroundPaint);
                    } else {
                        canvas.drawBitmap(backgroundTypes[colorIndex], rect, animationFrameRect, mBackgroundPaint);
                    }

                }


                long now = System.currentTimeMillis();
                mCalendar.setTimeInMillis(now);

                // hh is a 12-hour clock with a leading zero, for example 09:05.
                String text = new SimpleDateFormat("hh:mm", Locale.getDefault()).format(mCalendar.getTime());

                Rect textBounds = new Rect();
                mTextPaint.getTextBounds(text, 0, text.length(), textBounds);

                float width = textBounds.width();
                float height = textBounds.height();

                // Centers the text box on the screen center. The baseline sits half the text
                // height below the center.
                float x = mCenterX - width / 2f;
                float y = mCenterY  + height / 2f;

                canvas.drawText(text, x, y, mTextPaint);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {

            // Frees the bitmap memory at once. onSurfaceChanged loads the active slot again for a
            // new surface, and onDraw and the tap handler reload a null slot.
            for (int i = 0; i < backgroundTypes.length; i++) {
                if (backgroundTypes[i] != null) {
                    backgroundTypes[i].recycle();
                    backgroundTypes[i] = null;
                }
            }
            backgroundTypes = null;

            System.gc();

            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();

                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            } else {
                unregisterReceiver();
            }

            updateTimer();
        }

        @Override
        public void onPeekCardPositionUpdate(Rect rect) {
            super.onPeekCardPositionUpdate(rect);
            mPeekCardBounds.set(rect);
        }

        /**
         * The flag keeps the receiver from being registered twice or unregistered when it is not
         * registered. The latter throws.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            BMWVisionWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            BMWVisionWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Drops any pending tick first, so at most one tick is queued. It restarts at once only
         * when visible and not ambient.
         */
        private void updateTimer() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            return isVisible() && !mAmbient;
        }

        /**
         * Redraws, then schedules the next tick on the next whole second. At 10.250 s the delay is
         * 750 ms.
         */
        private void handleUpdateTimeMessage() {
            invalidate();
            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                long delayMs = INTERACTIVE_UPDATE_RATE_MS
                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }


        protected boolean blockingBackgroundAnimation = false;

        /**
         * Plays the 20 background cells over 1000 ms after a color change, then returns to the
         * idle frame by setting currentFrame to -1.
         */
        protected void backgroundAnimation() {
            blockingBackgroundAnimation = true;

            // The cell rect is rebuilt from the background sheet because a keyframe run may have
            // sized it to the overlay sheet.
            animationFrameRect = new RectF(0, 0, backgroundTypes[colorIndex].getWidth() / 5f, backgroundTypes[colorIndex].getHeight() / 4f);

            ValueAnimator animator = ValueAnimator.ofInt(0, 20);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated value reaches 20 at the end. Frame 20 would map to column 0,
                    // row 4, below the 5 by 4 sheet, so it is clamped to the last cell, 19.
                    currentFrame = Math.min(19, (Integer) animation.getAnimatedValue());
                    invalidate();
                }
            });

            animator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationFinished(Animator animator) {
                    blockingBackgroundAnimation = false;
                    currentFrame = -1;
                    invalidate();

                }
            });

            animator.setDuration(1000);
            animator.start();
        }

        private long lastAnimationTimestamp;

        private boolean blockingAnimation;

        /**
         * A double tap during a running keyframe animation is dropped.
         */
        private void doAnimation(boolean backwards) {
            if (!blockingAnimation) {
                keyFrameAnimation(animationFrames, backwards);
            }
        }

        /**
         * Plays the overlay sheet over 1000 ms. It resets the background to slot 0 and makes
         * animationFrameRect one cell of the given bitmap.
         */
        protected void keyFrameAnimation(Bitmap bitmap, final boolean backwards) {
            keyFrameAnimation = true;
            blockingAnimation = true;
            colorIndex = 0;

            animationFrameRect = new RectF(0, 0, bitmap.getWidth() / 5f, bitmap.getHeight() / 4f);

            ValueAnimator animator = ValueAnimator.ofInt(0, 20);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentFrame = Math.min(19, (Integer) animation.getAnimatedValue());
                    invalidate();
                }
            });

            animator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationFinished(Animator animator) {
                    // A backwards run (frames 0 to 19) ends idle, with no frame and the keyframe
                    // mode off. A forward run plays in reverse and stops on frame 0 with
                    // keyFrameAnimation still true. That overlay stays up, and single taps are
                    // ignored, until the next double tap plays it backwards.
                    if (backwards) {
                        currentFrame = -1;
                        keyFrameAnimation = false;
                        blockingAnimation = false;
                    } else {
                        blockingAnimation = false;
                    }

                    invalidate();
                }
            });

            animator.setDuration(1000);

            // reverse() runs the animator from 20 down to 0, so the overlay sheet plays from its
            // last cell to its first.
            if (!backwards) {
                animator.reverse();
            } else {
                animator.start();
            }
        }

    }
}
