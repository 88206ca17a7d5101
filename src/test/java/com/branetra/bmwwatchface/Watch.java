package com.branetra.bmwwatchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The host's watch, recording the text and sprite cells of the last frame drawn. */
class Watch extends WatchFaceHost {

    static class Text {
        final String text;
        final float x, y;
        final int color;

        Text(String text, float x, float y, Paint paint) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.color = paint.getColor();
        }
    }

    final List<Text> texts = new ArrayList<>();
    final List<Rect> cells = new ArrayList<>();
    final List<Bitmap> bitmaps = new ArrayList<>();
    int frames;
    long frameTime;

    @Override
    Canvas canvas() {
        texts.clear();
        cells.clear();
        bitmaps.clear();
        frames++;
        frameTime = System.currentTimeMillis();
        return new Canvas(surface) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(new Text(text, x, y, paint));
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                texts.add(new Text(new String(text, index, count), x, y, paint));
                super.drawText(text, index, count, x, y, paint);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                bitmaps.add(bitmap);
                super.drawBitmap(bitmap, left, top, paint);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                cells.add(new Rect(src));
                super.drawBitmap(bitmap, src, dst, paint);
            }
        };
    }

    /** The characters drawn with their baseline between top and bottom, left to right. */
    String row(float top, float bottom) {
        StringBuilder row = new StringBuilder();
        texts.stream().filter(t -> t.y >= top && t.y <= bottom).sorted(Comparator.comparingDouble(t -> t.x))
                .forEach(t -> row.append(t.text));
        return row.toString();
    }

    String allText() {
        return row(0, SIZE);
    }

    /** The sprite frame of a 5 by 4 sheet that the last cell drawn shows. */
    int spriteFrame() {
        Rect cell = cells.get(cells.size() - 1);
        return cell.left / cell.width() + 5 * (cell.top / cell.height());
    }

    /** Whether the last frame drew a bitmap of that colour at its centre. */
    boolean drew(int red, int green, int blue) {
        return bitmaps.stream().anyMatch(b -> near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2), red, green, blue));
    }

    /** How many hand shadows the last frame drew: black bitmaps at half alpha. */
    long shadows() {
        return bitmaps.stream().map(b -> b.getPixel(b.getWidth() / 2, b.getHeight() / 2))
                .filter(c -> Color.rgb(0, 0, 0) == (c | 0xFF000000) && Color.alpha(c) > 100 && Color.alpha(c) < 150).count();
    }

    /** The colour at distance r from the centre, in the direction of a hand turned by degrees. */
    int along(double degrees, double r) {
        double a = Math.toRadians(degrees);
        return surface.getPixel((int) Math.round(SIZE / 2 + r * Math.sin(a)), (int) Math.round(SIZE / 2 - r * Math.cos(a)));
    }

    int pixel(int x, int y) {
        return surface.getPixel(x, y);
    }

    static boolean near(int color, int red, int green, int blue) {
        return Math.abs(Color.red(color) - red) < 25 && Math.abs(Color.green(color) - green) < 25
                && Math.abs(Color.blue(color) - blue) < 25 && Color.alpha(color) > 230;
    }
}
