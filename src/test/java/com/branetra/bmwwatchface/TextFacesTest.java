/*
 * Tests the i8 and Vision faces, which draw the time as hh:mm text over a background cut from a
 * sprite sheet of 320-pixel cells. The expected cell is compared with the source rectangle of the
 * last cell drawn, and pixel 5,5 gives the background colour. Taps and double taps drive colour
 * cycling, mode switching, app launching and sprite playback; opened reads the activity that a tap
 * started.
 */
package com.branetra.bmwwatchface;

import static com.branetra.bmwwatchface.WatchFaceHost.idle;
import static com.branetra.bmwwatchface.Watch.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;

import com.branetra.bmwwatchface.watchfaces.BMWVisionWatchFaceService;
import com.branetra.bmwwatchface.watchfaces.BMWi8WatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** i8 and Vision, which draw the time as text over a sprite-sheet background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFacesTest {

    /**
     * Side of one sheet cell; on i8's six-column sheet, second s sits in column s % 6 and row s /
     * 6.
     */
    static final int CELL = 320;

    final Watch watch = new Watch();

    /**
     * Formats the time of the last frame, not the current time, so the expected text matches the
     * frame even when a minute has turned since.
     */
    String time() {
        return new SimpleDateFormat("hh:mm", Locale.getDefault()).format(new Date(watch.frameTime));
    }

    /**
     * Returns the package of the next started activity's component, or for an implicit intent its
     * action and data, or null if nothing was started; each call takes one intent off the shadow's
     * queue.
     */
    String opened() {
        Intent intent = shadowOf(watch.app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        return intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void i8DrawsTheTimeOverTheCellOfTheCurrentSecondAndCyclesItsColours() throws Exception {
        watch.start(BMWi8WatchFaceService.class);
        idle(1700);
        assertEquals(time(), watch.allText());
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(watch.frameTime);
        int second = now.get(Calendar.SECOND);
        // For second 37 the column is 37 % 6 = 1 and the row is 37 / 6 = 6, so the cell runs from
        // 320,1920 to 640,2240.
        assertEquals(new Rect(second % 6 * CELL, second / 6 * CELL, (second % 6 + 1) * CELL, (second / 6 + 1) * CELL), watch.cells.get(0));
        assertTrue(near(watch.pixel(5, 5), 190, 25, 25));

        // Each tap moves to the next background colour; after three taps the list ends on the
        // starting 190,25,25.
        int[][] colours = {{25, 55, 190}, {120, 120, 120}, {190, 25, 25}};
        for (int[] colour : colours) {
            watch.send("tap:160,160");
            idle(350);
            assertTrue(near(watch.pixel(5, 5), colour[0], colour[1], colour[2]));
        }
        // A fourth tap and then a new surface: after 1100 ms the background is the first colour of
        // the cycle, so the chosen colour outlasts the surface being recreated.
        watch.send("tap:160,160");
        watch.send("surface");
        idle(1100);
        assertTrue(near(watch.pixel(5, 5), 25, 55, 190));
        assertEquals(time(), watch.allText());

        // Ambient i8 draws a dark grey background and keeps the time text.
        watch.send("ambient:on");
        assertTrue(near(watch.pixel(5, 5), 45, 45, 45));
        assertEquals(time(), watch.allText());
    }

    @Test
    public void i8PlaysOnlyItsSpriteOnADoubleTapAndBackOnTheNext() throws Exception {
        watch.start(BMWi8WatchFaceService.class);
        idle(1700);
        // A double tap shows sprite frame zero with a centre near 0,190,90; pass moves the machine
        // clock before the second double tap, which brings the time back.
        watch.send("double:160,160");
        idle(1200);
        assertEquals(0, watch.spriteFrame());
        assertTrue(near(watch.pixel(160, 160), 0, 190, 90));
        WatchFaceHost.pass(2000);
        watch.send("double:160,160");
        idle(1200);
        assertEquals(time(), watch.allText());
    }

    @Test
    public void visionShowsTheLastCellOfItsModeAndTheCentreSwitchesModeWithAnAnimation() throws Exception {
        watch.start(BMWVisionWatchFaceService.class);
        idle(1700);
        // Column 4, row 3 is the last cell of a 5 by 4 sheet.
        assertEquals(new Rect(4 * CELL, 3 * CELL, 5 * CELL, 4 * CELL), watch.cells.get(0));
        assertTrue(near(watch.pixel(5, 5), 215, 80, 0));
        assertEquals(time(), watch.allText());

        // A centre tap plays the sprite: 800 ms later the frame is between 6 and 18 and no text is
        // drawn, and 700 ms after that the last cell shows again on a background near 0,120,200.
        watch.send("tap:160,160");
        idle(800);
        assertTrue(watch.spriteFrame() > 5 && watch.spriteFrame() < 19);
        assertEquals("", watch.allText());
        idle(700);
        assertEquals(new Rect(4 * CELL, 3 * CELL, 5 * CELL, 4 * CELL), watch.cells.get(0));
        assertTrue(near(watch.pixel(5, 5), 0, 120, 200));
        // The new mode outlasts the surface being recreated.
        watch.send("surface");
        idle(1100);
        assertTrue(near(watch.pixel(5, 5), 0, 120, 200));
        assertEquals(time(), watch.allText());

        watch.send("ambient:on");
        assertEquals(Color.BLACK, watch.pixel(5, 5));
        assertEquals(time(), watch.allText());
    }

    @Test
    public void visionOpensTheAppOfTheRegionTappedOrSaysItIsNotSupported() throws Exception {
        watch.start(BMWVisionWatchFaceService.class);
        idle(1700);
        // Each tap point with what it must start: a package name, the action and data of an
        // ACTION_SENDTO mailto intent, or null where a tap starts nothing.
        Object[][] taps = {
                {40, 40, "com.google.android.apps.fitness"}, {160, 105, "com.google.android.googlequicksearchbox"},
                {79, 106, "com.google.android.apps.wearable.phone"}, {241, 211, "com.google.android.wearable.app"},
                {40, 212, Intent.ACTION_SENDTO + " mailto:"}, {280, 300, "com.google.android.talk"}, {80, 160, null}};
        for (Object[] tap : taps) {
            watch.send("tap:" + tap[0] + "," + tap[1]);
            idle(1100);
            assertEquals("tap at " + tap[0] + "," + tap[1], tap[2], opened());
        }

        // With activity checking switched on, no app matches, so no started intent may be recorded
        // and the given toast text must be shown instead.
        watch.send("apps:off");
        watch.send("tap:40,40");
        idle(400);
        assertNull(opened());
        assertEquals("Funktion wird nicht unterstützt.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void visionPlaysOnlyItsSpriteOnADoubleTapAndBackOnTheNext() throws Exception {
        watch.start(BMWVisionWatchFaceService.class);
        idle(1700);
        watch.send("double:160,160");
        idle(1200);
        assertEquals(0, watch.spriteFrame());
        // Vision's double-tap frame zero has a centre near 200,190,0; a second double tap, sent
        // here without pass, still brings back the time and the starting background.
        assertTrue(near(watch.pixel(160, 160), 200, 190, 0));
        watch.send("double:160,160");
        idle(1200);
        assertEquals(time(), watch.allText());
        assertTrue(near(watch.pixel(5, 5), 215, 80, 0));
    }
}
