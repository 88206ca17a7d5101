/*
 * Draws one string centred in a fixed rectangle, using its own centre-aligned copy of the given
 * paint; setString only swaps the text used by the next draw.
 */
package com.branetra.bmwwatchface.misc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.Log;

public class Label {

    private String string = "";
    private RectF container;
    private final TextPaint textPaint;

    public Label(TextPaint textPaint, RectF container) {
        this.textPaint = new TextPaint(textPaint);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.container = container;
    }

    public void setString(String str) {
        Log.d("DBG", "New String: " + str);
        this.string = str;
    }

    public void draw(Canvas canvas) {
        Rect textBounds = new Rect();
        textPaint.getTextBounds(string, 0, string.length(), textBounds);

        // Half the measured text height is added to the centre Y so the baseline sits low enough
        // for the glyphs to look vertically centred.
        canvas.drawText(string, container.centerX(), container.centerY() + (textBounds.height() / 2.0f), textPaint);
    }
}
