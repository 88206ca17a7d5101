/*
 * Animates a short string of digits and uppercase letters as odometer-style wheels, one per slot
 * rectangle, filled from the rightmost character. setNumber starts a 500 ms roll to a new value,
 * or queues the newest value while a roll runs. draw must be called each frame: it derives
 * progress from elapsed time, scrolls each slot through the symbols between its old and new
 * character, promotes a queued value once a roll ends, and reports whether another frame is
 * needed.
 */
package com.branetra.bmwwatchface.misc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.animation.AnimationUtils;

public class RollingNumbers {

    private static final long ANIMATION_TIME_IN_MS = 500;

    // native ascii values
    private final int aAscii = 'A';
    private final int zAscii = 'Z';
    // The ten digits and the 26 letters from 'A' to 'Z', so 'Z' is index 35.
    private final int maxChars = 36;
    private final int maxDigits = 10;

    /**
     * Glyph bounds measured once per symbol, indexed like the wheel: 0 to 9 for digits, 10 to 35
     * for 'A' to 'Z'; only their heights are used, for vertical centring.
     */
    private Rect[] numberBounds = new Rect[maxChars];

    private String number = "0";
    private String prevNumber = "0";
    /**
     * Value waiting for the running roll to end; null when nothing is queued.
     */
    private String nextNumber = null;

    private long timestamp = 0;
    private final TextPaint textPaint;
    /**
     * Progress seen by the previous draw; a roll counts as done only after two draws in a row
     * reach 1, so the final position is drawn before draw returns false.
     */
    private float prevFraction = 0;
    private final RectF[] numberContainerBounds;
    private final int numberItemCount;
    private final Paint debugPaint;

    public RollingNumbers(TextPaint textPaint, RectF[] numberContainerBounds) {
        this.textPaint = new TextPaint(textPaint);
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        this.numberContainerBounds = numberContainerBounds;
        this.numberItemCount = numberContainerBounds.length;

        // Create pool of bounds
        for (int i = 0; i < maxChars; i++) {
            Rect bounds = new Rect();
            if (i >= maxDigits) {
                textPaint.getTextBounds(String.valueOf((char) ((i - maxDigits) + aAscii)), 0, 1, bounds);
            } else {
                textPaint.getTextBounds(String.valueOf(i), 0, 1, bounds);
            }
            numberBounds[i] = bounds;
        }

        this.debugPaint = new Paint();
        debugPaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(0xFFFF0000);
    }


    // Sets the number that the timer will be animating to
    public void setNumber(String newNumber) {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();

        // A value arriving during a roll, or while one is already queued, replaces the queued
        // value; the elapsed test uses integer division, so it holds while under 500 ms have
        // passed (499 / 500 = 0).
        if (nextNumber != null) {
            //complete number animation before showing the next number
            nextNumber = newNumber;
        } else if ((currentTime - timestamp) / ANIMATION_TIME_IN_MS < 1) {
            //complete animation before showing the next number
            nextNumber = newNumber;
        } else {
            prevNumber = number;
            number = newNumber;
            timestamp = currentTime;
        }
    }

    // draw the number being animated
    // returns true, if number is still animating
    // returns false, if number stopped animating
    public boolean draw(Canvas canvas, boolean backwards) {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();

        // get frame (0.0 to 1.0) of primary animation
        float fraction = (currentTime - timestamp) / (float) ANIMATION_TIME_IN_MS;

        // keep fraction clamped to 1.0
        fraction = (fraction > 1f) ? 1f : fraction;

        String prevStepsString = String.valueOf(prevNumber);
        String nextStepsString = String.valueOf(number);


        // the +1's are to access the correct digit
        int prevNumberLength = prevStepsString.length();
        int nextNumberLength = nextStepsString.length();

        // loop through various digit components
        for (int i = 0; i < numberItemCount; i++) {

            // Slot i counts from the right; a string shorter than the slot count is padded with
            // '0' on the left, e.g. "7" on three slots reads as 007.
            int previousNumberIndex = prevNumberLength - (i + 1);
            int nextNumberIndex = nextNumberLength - (i + 1);
            char prevDigit = previousNumberIndex >= 0 ? prevStepsString.charAt(previousNumberIndex) : '0';
            char nextDigit = nextNumberIndex >= 0 ? nextStepsString.charAt(nextNumberIndex) : '0';

            int start;
            int end;
            // The wheel has 10 positions for digits, widening to 36 as soon as either end is a
            // letter, so a digit can roll through the letters.
            int maxIterations = maxDigits;

            // Any non-digit is taken as an uppercase letter and mapped to 10 plus its offset from
            // 'A'.
            if (!Character.isDigit(prevDigit)) {
                start = (prevDigit - 'A') + maxDigits;
                maxIterations = maxChars;
            } else {
                start = Character.getNumericValue(prevDigit);
            }

            if (!Character.isDigit(nextDigit)) {
                end = (nextDigit - 'A') + maxDigits;
                maxIterations = maxChars;
            } else {
                end = Character.getNumericValue(nextDigit);
            }

            // Steps to travel with wrap-around: forward from 9 to 2 on a 10-wheel is 2 + 10 - 9 =
            // 3 (9, 0, 1, 2); backwards from 2 to 9 is also 3 (2, 1, 0, 9).
            int diff;
            if (backwards) {
                if (start < end) {
                    diff = (start + maxIterations) - end;
                } else {
                    diff = start - end;
                }
            } else {
                if (end < start) {
                    diff = (end + maxIterations) - start;
                } else {
                    diff = end - start;
                }
            }

            // Slot 0 is the rightmost character but the last rectangle, so the rectangles run left
            // to right.
            RectF container = numberContainerBounds[numberItemCount - (i + 1)]; // Flip number position

            if (diff > 0) {
                // The strip holds diff + 1 glyphs stacked one slot height apart and slides up by
                // diff heights as fraction goes from 0 to 1.
                float distance = container.height() * diff;
                float offset = distance * fraction;

                for (int iterator = 0; iterator <= diff; iterator++) {
                    RectF bounds = new RectF(container);
                    bounds.offset(0, container.height() * iterator - offset);

                    // Glyphs wholly outside the slot are skipped; at most two overlap it at any
                    // moment.
                    if (!RectF.intersects(bounds, container))
                        continue;

                    String fractionString = "";
                    int j = 0;
                    if (backwards)
                        j = start - iterator;
                    else
                        j = start + iterator;

                    // Wraps the symbol index into the wheel range, e.g. 9 + 1 = 10 becomes 0 on a
                    // 10-wheel.
                    if (j >= maxIterations)
                        j -= maxIterations;
                    else if (j < 0)
                        j += maxIterations;

                    // Switch back to ASCII value
                    if (j >= maxDigits)
                        fractionString = String.valueOf((char) ((j - maxDigits) + aAscii));
                    else
                        fractionString = String.valueOf(j);

                    canvas.drawText(fractionString, bounds.centerX(), bounds.centerY() + (numberBounds[j].height() / 2.0f), textPaint);
                }

            } else {
                canvas.drawText(new char[]{nextDigit}, 0, 1, container.centerX(), container.centerY() + (numberBounds[end].height() / 2.0f), textPaint);
            }


        }

        // A queued value starts only after a finished roll has been drawn at full progress twice;
        // resetting fraction keeps draw reporting that it is still animating.
        if (fraction >= 1 && prevFraction >= 1) {
            if (nextNumber != null) {
                prevNumber = number;
                number = nextNumber;
                nextNumber = null;
                timestamp = currentTime;
                fraction = 0;
            }
        }

        // returns whether animation is still running
        boolean isAnimating = (fraction < 1f || prevFraction < 1f);
        prevFraction = fraction;
        return isAnimating;
    }
}
