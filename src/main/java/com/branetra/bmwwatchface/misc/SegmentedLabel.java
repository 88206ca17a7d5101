/*
 * Draws a string one character per slot rectangle, each centred in its own slot, with no
 * animation. Glyph bounds are measured the first time a character is drawn and cached, so later
 * draws only look them up.
 */
package com.branetra.bmwwatchface.misc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SegmentedLabel {

    private final int charCount;
    private final RectF[] charContainerBounds;
    private final TextPaint textPaint;
    private final Map<Character, Rect> charBounds = new HashMap<>();

    private String string = "";

    public SegmentedLabel(TextPaint textPaint, RectF[] charContainerBounds) {
        this.textPaint = new TextPaint(textPaint);
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        this.charContainerBounds = charContainerBounds;
        this.charCount = charContainerBounds.length;
    }

    public void setString(String str) {
        Log.d("DBG", "New String: " + str);
        this.string = str;
    }

    public void draw(Canvas canvas) {
        // Character i goes into slot i, so the string must hold at least as many characters as
        // there are slots.
        for (int i = 0; i < charCount; ++i) {
            char c = string.charAt(i);
            RectF containerBound = charContainerBounds[i];

            Rect textBounds = charBounds.get(c);
            if (textBounds == null) {
                // Measure once and cache
                textBounds = new Rect();
                textPaint.getTextBounds(new char[]{c}, 0, 1, textBounds);
                charBounds.put(c, textBounds);
            }

            // Half the glyph height below the slot centre puts the baseline where the glyph looks
            // vertically centred.
            canvas.drawText(new char[]{c}, 0, 1, containerBound.centerX(), containerBound.centerY() + (textBounds.height() / 2.0f), textPaint);
        }
    }
}
