/*
 * Checks behaviour that every face shares, mostly on CSL3: hands drawn at the time each second,
 * ambient mode, the intro sprite, the double-tap park and return, per-face park angles and
 * time-zone changes. Hand positions are checked by sampling a pixel at a fixed radius along the
 * angle that minuteRotation or hourRotation computes from the time of the last frame. The
 * hour-hand check is skipped when the two hands are within 12 degrees of each other, since the
 * sample could then land on the minute hand.
 */
package com.branetra.bmwwatchface;

import static com.branetra.bmwwatchface.WatchFaceHost.idle;
import static com.branetra.bmwwatchface.Watch.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.wearable.watchface.WatchFaceService;

import com.branetra.bmwwatchface.watchfaces.BMWCSL3WatchFaceService;
import com.branetra.bmwwatchface.watchfaces.BMWIsettaWatchFaceService;
import com.branetra.bmwwatchface.watchfaces.BMWM1WatchFaceService;
import com.branetra.bmwwatchface.watchfaces.BMWZ8WatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.TimeZone;

/** The jobs of every face, on CSL3 unless a face's own numbers matter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EveryFaceTest {

    final Watch watch = new Watch();

    /**
     * Minute-hand angle in degrees: 6 per minute plus 0.1 per second, so 15 min 30 s gives (900 +
     * 30) / 10 = 93.
     */
    static float minuteRotation(Calendar time) {
        return (time.get(Calendar.MINUTE) * 60 + time.get(Calendar.SECOND)) / 10f;
    }

    /**
     * Hour-hand angle on a 12-hour dial, 0.5 degrees per minute; HOUR runs from 0 to 11, so
     * 3:00:00 gives 10800 / 120 = 90.
     */
    static float hourRotation(Calendar time) {
        return (time.get(Calendar.HOUR) * 3600 + time.get(Calendar.MINUTE) * 60 + time.get(Calendar.SECOND)) / 120f;
    }

    /**
     * Uses the time of the last frame drawn, so the expected angles match the frame even if the
     * clock has moved since.
     */
    Calendar frameTime() {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(watch.frameTime);
        return time;
    }

    /**
     * Smallest distance between two angles modulo 360: 350 and 5 give 345, then min(345, 15) = 15,
     * which is over 12, so they are apart.
     */
    static boolean apart(float a, float b) {
        float d = Math.abs(a - b) % 360;
        return Math.min(d, 360 - d) > 12;
    }

    @Test
    public void interactiveModeDrawsTheHandsAtTheTimeEverySecond() throws Exception {
        watch.start(BMWCSL3WatchFaceService.class);
        idle(3200);
        Calendar time = frameTime();
        // The interactive frame needs a pixel near 190,40,40 at top centre, the minute hand near
        // 250,200,40 at radius 100 and the hour hand near white at radius 50.
        assertTrue(near(watch.pixel(160, 10), 190, 40, 40));
        assertTrue(near(watch.along(minuteRotation(time), 100), 250, 200, 40));
        if (apart(minuteRotation(time), hourRotation(time))) {
            assertTrue(near(watch.along(hourRotation(time), 50), 245, 245, 245));
        }
        // The surface is cleared, and it must be drawn again within 1100 ms with no event sent,
        // which shows a redraw each second.
        watch.surface.eraseColor(0);
        idle(1100);
        assertNotEquals(0, watch.pixel(160, 10));
        // After the surface is destroyed and recreated, the hands are still drawn at the new time.
        watch.send("surface");
        idle(1100);
        assertTrue(near(watch.along(minuteRotation(frameTime()), 100), 250, 200, 40));
    }

    @Test
    public void ambientModeDrawsTheInactiveFaceAndStopsTheSecondTimer() throws Exception {
        watch.start(BMWCSL3WatchFaceService.class);
        idle(3200);
        // A peek card is set over the bottom band before ambient mode, and the ambient frame must
        // paint that area black.
        watch.engine.onPeekCardPositionUpdate(new Rect(100, 290, 220, 320));
        watch.send("ambient:on");
        Calendar time = frameTime();
        assertTrue(near(watch.pixel(5, 5), 95, 95, 95));
        assertTrue(near(watch.along(minuteRotation(time), 100), 150, 150, 150));
        assertEquals(Color.BLACK, watch.pixel(160, 305));
        assertEquals("", watch.allText());

        // In ambient mode nothing is drawn within 1100 ms, so the cleared pixel stays transparent.
        watch.surface.eraseColor(0);
        idle(1100);
        assertEquals(0, watch.pixel(5, 5));

        // With burn-in protection on, entering ambient again paints the background black but keeps
        // the grey minute hand.
        watch.send("burnin:on");
        watch.send("ambient:on");
        assertEquals(Color.BLACK, watch.pixel(5, 5));
        assertTrue(near(watch.along(minuteRotation(frameTime()), 100), 150, 150, 150));
    }

    @Test
    public void theIntroShowsSpriteFrameZeroAndPlaysTheSheetAfter600Ms() throws Exception {
        watch.start(BMWCSL3WatchFaceService.class);
        // At start the last cell drawn is sprite frame zero with a centre near 170,0,170; it is
        // still frame zero at 550 ms and past frame 5 at 1100 ms, and the hands show by 3300 ms.
        assertEquals(0, watch.spriteFrame());
        assertTrue(near(watch.pixel(160, 160), 170, 0, 170));
        idle(550);
        assertEquals(0, watch.spriteFrame());
        idle(550);
        assertTrue(watch.spriteFrame() > 5);
        idle(2200);
        assertTrue(near(watch.pixel(160, 10), 190, 40, 40));
        assertTrue(near(watch.along(minuteRotation(frameTime()), 100), 250, 200, 40));
    }

    @Test
    public void aDoubleTapParksTheHandsPlaysTheSpriteAndTheNextPlaysBackToTheClock() throws Exception {
        watch.start(BMWCSL3WatchFaceService.class);
        watch.send("steps:1234");
        WatchFaceHost.pass(3200);
        // A double tap zeroes the step and battery rows within 600 ms, and 2 seconds later sprite
        // frame zero is shown again.
        watch.send("double:160,160");
        idle(600);
        assertEquals("00000", watch.row(190, 214));
        assertEquals("000", watch.row(100, 124));
        idle(2000);
        assertTrue(near(watch.pixel(160, 160), 170, 0, 170));
        assertEquals(0, watch.spriteFrame());

        // pass moves the machine clock as well, and the next double tap brings back the clock
        // hands and the real step count.
        WatchFaceHost.pass(2000);
        assertEquals(0, watch.spriteFrame());
        watch.send("double:160,160");
        idle(3200);
        assertTrue(near(watch.along(minuteRotation(frameTime()), 100), 250, 200, 40));
        assertEquals("01234", watch.row(190, 214));
    }

    @Test
    public void eachFaceParksItsHandsAtItsOwnAngle() throws Exception {
        // Each face with the angle, in degrees clockwise from twelve as along reads it, where its
        // minute hand must sit 975 ms after a double tap.
        Object[][] faces = {{BMWCSL3WatchFaceService.class, 203f}, {BMWIsettaWatchFaceService.class, -45f},
                {BMWM1WatchFaceService.class, 244f}, {BMWZ8WatchFaceService.class, 241.5f}};
        for (Object[] face : faces) {
            // A new Watch for each face, so each face gets its own engine and frame record.
            Watch watch = new Watch();
            watch.start(((Class<?>) face[0]).asSubclass(WatchFaceService.class));
            WatchFaceHost.pass(3200);
            watch.send("double:160,160");
            idle(975);
            assertTrue(face[0] + " parks at " + face[1], near(watch.along((float) face[1], 100), 250, 200, 40));
        }
    }

    @Test
    public void aTimeZoneChangeMovesTheHandsToTheNewZone() throws Exception {
        // The tz event changes the JVM-wide default zone, so the old one is saved here and
        // restored in finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            watch.start(BMWCSL3WatchFaceService.class);
            idle(3200);
            Calendar there = frameTime();
            // Tries GMT+3, then +5, +7 and so on until the hour hand there is more than 12 degrees
            // from the minute hand; hours == 3 makes the body run at least once.
            for (int hours = 3; !apart(hourRotation(there), minuteRotation(there)) || hours == 3; hours += 2) {
                there.setTimeZone(TimeZone.getTimeZone("GMT+" + hours));
            }
            // The zone ID goes into the event; the frame time is then read again in that zone to
            // get the expected hour angle.
            watch.send("tz:" + there.getTimeZone().getID());
            there.setTimeInMillis(watch.frameTime);
            assertTrue(near(watch.along(hourRotation(there), 50), 245, 245, 245));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
