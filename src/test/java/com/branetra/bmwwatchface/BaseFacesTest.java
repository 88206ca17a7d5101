/*
 * Runs four watch faces under Robolectric with native graphics through the Watch host and checks
 * the text rows, bitmaps and shadows of the last frame drawn. Each test starts a face, waits out
 * the intro with idle(3200), feeds step, battery and tap events through send, and waits for the
 * next frame. Most tests end by destroying the engine and checking that the sensor manager then
 * has no listeners. The timing test starts with pass instead of idle, so the machine clock, which
 * tap events are stamped with, moves as well.
 */
package com.branetra.bmwwatchface;

import static com.branetra.bmwwatchface.WatchFaceHost.idle;
import static com.branetra.bmwwatchface.Watch.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.branetra.bmwwatchface.watchfaces.BMWCSL3WatchFaceService;
import com.branetra.bmwwatchface.watchfaces.BMWIsettaWatchFaceService;
import com.branetra.bmwwatchface.watchfaces.BMWM1WatchFaceService;
import com.branetra.bmwwatchface.watchfaces.BMWZ8WatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The labels and parts of CSL3, Isetta, M1 and Z8, and the tap timing that they share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseFacesTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own Watch and
     * frame record.
     */
    final Watch watch = new Watch();

    /**
     * Uses the US locale, so the expected month abbreviation does not depend on the machine's
     * default locale.
     */
    static String date(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    @Test
    public void csl3ShowsStepsBatteryPercentShadowsAndChromeAndTogglesTheDate() throws Exception {
        // Sent before start, so the level is already in the sticky intent when the face is
        // created: 87 on a scale of 100.
        watch.send("battery:87");
        watch.start(BMWCSL3WatchFaceService.class);
        idle(3200);
        watch.send("steps:1234");
        idle(600);
        // Rows are picked by baseline: 190 to 214 holds the step or date label, padded here to
        // five digits, and 100 to 124 holds the battery percent, padded to three.
        assertEquals("01234", watch.row(190, 214));
        assertEquals("087", watch.row(100, 124));
        assertTrue(watch.drew(255, 225, 0));
        assertTrue(near(watch.pixel(160, 160), 205, 210, 220));
        // Exactly two bitmaps must be black at a centre alpha between 100 and 150.
        assertEquals(2, watch.shadows());

        // A later battery change does not alter the shown percent within the next second; the row
        // still reads 087.
        watch.send("battery:20");
        idle(1000);
        assertEquals("087", watch.row(100, 124));

        // A centre tap turns the label into the upper-cased ddMMM date; the next tap turns it back
        // and shows the newest count, 1500, sent while the date was shown.
        watch.send("tap:160,160");
        idle(900);
        assertEquals(date("ddMMM").toUpperCase(), watch.row(190, 214));
        watch.send("steps:1500");
        watch.send("tap:160,160");
        idle(900);
        assertEquals("01500", watch.row(190, 214));
        watch.send("destroy");
        // No listener may be left registered with the sensor manager once the engine is destroyed.
        assertEquals(0, shadowOf(watch.sensors).getListeners().size());
    }

    @Test
    public void isettaShowsStepsOrTheDateWithoutBatteryOrShadows() throws Exception {
        watch.start(BMWIsettaWatchFaceService.class);
        idle(3200);
        watch.send("steps:1234");
        idle(600);
        // Isetta draws only the label, so allText is the whole label, and no shadow bitmaps are
        // drawn.
        assertEquals("01234", watch.allText());
        assertEquals(0, watch.shadows());
        watch.send("tap:160,160");
        idle(900);
        assertEquals(date("ddMMM").toUpperCase(), watch.allText());
        watch.send("destroy");
        assertEquals(0, shadowOf(watch.sensors).getListeners().size());
    }

    @Test
    public void m1ShowsSixStepCellsThreeBatteryCellsAndThePercentSymbol() throws Exception {
        watch.start(BMWM1WatchFaceService.class);
        idle(3200);
        watch.send("steps:1234");
        idle(600);
        assertEquals("001234", watch.row(190, 214));
        // No battery broadcast is sent in this test, so the row reads 050, the same half level
        // MiscTest expects when there is no sticky intent.
        assertEquals("050", watch.row(100, 124));
        assertTrue(watch.drew(255, 225, 0));
        watch.send("tap:160,160");
        idle(900);
        // The five-character date fills five of M1's six cells, so the row starts with a zero.
        assertEquals("0" + date("ddMMM").toUpperCase(), watch.row(190, 214));
        watch.send("destroy");
        assertEquals(0, shadowOf(watch.sensors).getListeners().size());
    }

    @Test
    public void z8ShowsOneLabelOfStepsOrTheDateOnceTheIntroHasStarted() throws Exception {
        watch.start(BMWZ8WatchFaceService.class);
        // Nothing has been drawn as text straight after start; the label appears only after time
        // has passed.
        assertEquals("", watch.allText());
        idle(3200);
        watch.send("steps:1234");
        assertEquals("1234 steps", watch.allText());
        // The colour is compared with the app's info_text_color resource, not with a literal.
        int infoTextColor = RuntimeEnvironment.getApplication().getColor(R.color.info_text_color);
        assertEquals(infoTextColor, watch.texts.get(0).color);
        assertTrue(near(watch.pixel(160, 160), 205, 210, 220));
        watch.send("tap:160,160");
        idle(400);
        // Z8 shows the date as dd MMM in lower case, and its tap takes effect within 400 ms.
        assertEquals(date("dd MMM").toLowerCase(), watch.allText());
        watch.send("destroy");
        assertEquals(0, shadowOf(watch.sensors).getListeners().size());
    }

    @Test
    public void aSingleTapActsAfter300MsUnlessASecondTapMakesItADoubleTap() throws Exception {
        watch.start(BMWCSL3WatchFaceService.class);
        watch.send("steps:1234");
        // pass rather than idle, so the machine clock moves the full 3200 ms as well as the
        // looper's.
        WatchFaceHost.pass(3200);
        watch.send("tap:160,160");
        // 230 ms after the tap the steps are still shown; by 930 ms the date is, so a single tap
        // acts only after a delay.
        idle(230);
        assertEquals("01234", watch.row(190, 214));
        idle(700);
        assertEquals(date("ddMMM").toUpperCase(), watch.row(190, 214));

        // Two taps 250 ms apart count as a double tap, which zeroes the step row instead of
        // toggling to the date.
        watch.send("tap:160,160");
        idle(250);
        watch.send("tap:160,160");
        idle(700);
        assertEquals("00000", watch.row(190, 214));
    }
}
