/*
 * Tests RollingNumbers on a single cell by moving the looper clock and drawing one frame onto a
 * Watch canvas each time. It also checks how Information.getBatteryLevel reads the sticky battery
 * intent.
 */
package com.branetra.bmwwatchface;

import static com.branetra.bmwwatchface.WatchFaceHost.idle;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.text.TextPaint;

import com.branetra.bmwwatchface.misc.Information;
import com.branetra.bmwwatchface.misc.RollingNumbers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rolling wheel and the battery reading that the faces rest on. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

    final Watch watch = new Watch();
    /**
     * A single 20 by 40 cell, so each frame draws one glyph and allText is that glyph.
     */
    final RollingNumbers wheel = new RollingNumbers(new TextPaint(), new RectF[]{new RectF(0, 0, 20, 40)});

    /** The glyphs one frame of the wheel draws after ms more have passed. */
    String drawAfter(long ms, boolean backwards) {
        idle(ms);
        wheel.draw(watch.canvas(), backwards);
        return watch.allText();
    }

    /**
     * Draws after 600 ms and then once more with no wait, so the wheel rests on the number before
     * the next change.
     */
    void settle(String number) {
        wheel.setNumber(number);
        drawAfter(600, false);
        drawAfter(0, false);
    }

    @Test
    public void theWheelRollsForwardOrBackwardAcrossTheWrapAndThroughLetters() {
        idle(600);
        settle("8");
        // Rolling forward from 8 to 2 wraps past 9: 125 ms in it shows 9, and 400 ms after that it
        // shows 2.
        wheel.setNumber("2");
        assertEquals("9", drawAfter(125, false));
        assertEquals("2", drawAfter(400, false));
        drawAfter(0, false);

        // Rolling backwards from 2 to 8 passes 1 first.
        wheel.setNumber("8");
        assertEquals("1", drawAfter(125, true));
        assertEquals("8", drawAfter(400, true));
        drawAfter(0, true);

        // From Z the wheel reaches 1 through 0; when D and then C are set mid-roll, it still shows
        // 1 at 300 ms and shows C only after 600 ms more.
        settle("Z");
        wheel.setNumber("1");
        assertEquals("0", drawAfter(250, false));
        wheel.setNumber("D");
        wheel.setNumber("C");
        assertEquals("1", drawAfter(300, false));
        drawAfter(0, false);
        assertEquals("C", drawAfter(600, false));
    }

    @Test
    public void theBatteryLevelComesFromTheStickyIntentOrIsHalf() {
        Application app = RuntimeEnvironment.getApplication();
        Information information = new Information();
        // No sticky intent gives 50; level 45 on a scale of 200 gives 22.5; a level with no scale
        // falls back to 50.
        assertEquals(50f, information.getBatteryLevel(app), 0);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 200));
        assertEquals(22.5f, information.getBatteryLevel(app), 0.001);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45));
        assertEquals(50f, information.getBatteryLevel(app), 0);
    }
}
