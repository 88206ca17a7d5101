/*
 * Drives a watch face engine under Robolectric in place of a real watch. start adds a shadow
 * step-counter sensor, builds the service, creates its engine and gives it a holder whose
 * lockCanvas paints into the shared surface bitmap through canvas(), which Watch overrides to
 * record each frame. send maps each text event to an engine callback, sensor event or broadcast,
 * then lets 20 ms pass so callers see the resulting frame. The Choreographer is paused, so frames
 * come only as idle or pass move the looper clock in 15 ms steps.
 */
package com.branetra.bmwwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.WatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Does the watch's part for one face (-Dface, a class in watchfaces/): creates the service and its
 * engine, gives it a 320x320 surface backed by a bitmap, sends it the events of -Devents in order
 * and writes the surface as target/host/FACE-N.png after the start and after each event.
 * -Dface=ImprintActivity starts the imprint screen instead and prints its title and HTML.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost {

    /**
     * Side of the square surface in pixels, also used for the surface frame and the size passed to
     * onSurfaceChanged.
     */
    static final int SIZE = 320;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every canvas from the holder paints into this bitmap, so pixels stay between frames until a
     * face draws over them or a test erases them.
     */
    final Bitmap surface = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * A shadow step counter; start adds it to the sensor manager, so a lookup of TYPE_STEP_COUNTER
     * finds it.
     */
    final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    WatchFaceService.Engine engine;
    /**
     * Set by the destroy event, after which lockCanvas returns null.
     */
    boolean destroyed;

    final SurfaceHolder holder = new SurfaceHolder() {
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        // Every frame goes through canvas(), so a subclass sees each one; unlockCanvasAndPost does
        // nothing, since the drawing is already in the bitmap.
        public Canvas lockCanvas() { return destroyed ? null : canvas(); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) {}
        public Rect getSurfaceFrame() { return new Rect(0, 0, SIZE, SIZE); }
        // There is no real Surface, so this returns null.
        public Surface getSurface() { return null; }
    };

    /**
     * A plain canvas over the surface; Watch overrides it to record text, cells and bitmaps.
     */
    Canvas canvas() {
        return new Canvas(surface);
    }

    @Test
    public void run() throws Exception {
        // The face name defaults to BMWCSL3WatchFaceService and must be a simple class name in the
        // watchfaces package.
        String face = System.getProperty("face", "BMWCSL3WatchFaceService");
        if (face.equals("ImprintActivity")) {
            ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class).setup().get();
            System.out.println("title: " + imprint.getTitle());
            System.out.println(shadowOf((WebView) imprint.findViewById(R.id.webview)).getLastLoadData().data);
            return;
        }
        start(Class.forName("com.branetra.bmwwatchface.watchfaces." + face).asSubclass(WatchFaceService.class));
        report(face, 0, "start");
        int n = 0;
        // Events are split on whitespace; an empty -Devents gives one empty string, which is
        // skipped, so only the start image is written.
        for (String event : System.getProperty("events", "").trim().split("\\s+")) {
            if (!event.isEmpty()) {
                send(event);
                report(face, ++n, event);
            }
        }
    }

    void start(Class<? extends WatchFaceService> face) throws InterruptedException {
        // Frames come as the clock moves, as from a display, not whenever one is asked for.
        ShadowChoreographer.setPaused(true);
        // The sensor is added before the engine exists, so it is in place for any lookup during
        // creation.
        shadowOf(sensors).addSensor(stepCounter);
        // setupService runs the service's create lifecycle; the engine is then driven by hand in a
        // fixed order: create, surface size, visible.
        engine = (WatchFaceService.Engine) Robolectric.setupService(face).onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE);
        engine.onVisibilityChanged(true);
        // 20 ms on both clocks, so the first frame is drawn before start returns.
        pass(20);
    }

    void send(String event) throws InterruptedException {
        // Splits at the first colon only, so tz:GMT+03:00 keeps GMT+03:00 as its value.
        String[] parts = event.split(":", 2);
        String value = parts.length > 1 ? parts[1] : "";
        // Only the exact value on counts as true; any other value, or none, counts as off.
        boolean on = value.equals("on");
        switch (parts[0]) {
            case "steps":
                // The step count is the single float value of a step-counter event, delivered to
                // every registered listener.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(stepCounter).setValues(new float[]{Float.parseFloat(value)}).build());
                break;
            case "battery":
                // The level is sent on a scale of 100, so battery:87 means 87 percent.
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(value)).putExtra(BatteryManager.EXTRA_SCALE, 100));
                break;
            case "tap":
                tap(value);
                break;
            case "double":
                // Two plain taps 100 ms apart on both clocks make a double tap.
                tap(value);
                pass(100);
                tap(value);
                break;
            case "wait":
                pass(Long.parseLong(value));
                break;
            case "ambient":
                engine.onAmbientModeChanged(on);
                break;
            case "tick":
                engine.onTimeTick();
                break;
            case "peek":
                // The value is left,top,right,bottom of the peek card.
                String[] card = value.split(",");
                engine.onPeekCardPositionUpdate(new Rect(Integer.parseInt(card[0]), Integer.parseInt(card[1]),
                        Integer.parseInt(card[2]), Integer.parseInt(card[3])));
                break;
            case "surface":
                // Destroys and recreates the surface at the same size.
                engine.onSurfaceDestroyed(holder);
                engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE);
                break;
            case "destroy":
                // A destroyed engine has no surface left to draw on.
                destroyed = true;
                engine.onDestroy();
                break;
            case "burnin":
                // The burn-in protection flag reaches the engine as a property bundle.
                Bundle properties = new Bundle();
                properties.putBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, on);
                engine.onPropertiesChanged(properties);
                break;
            case "tz":
                // The default zone is set before the broadcast, so anything that reads it on
                // receipt sees the new zone.
                TimeZone.setDefault(TimeZone.getTimeZone(value));
                app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
                break;
            case "apps":
                // apps:off makes the watch one without the apps that a face opens.
                shadowOf(app).checkActivities(!on);
                break;
            default:
                // An unknown event name fails at once instead of being ignored.
                throw new IllegalArgumentException("unknown event " + event);
        }
        // Every event ends with 20 ms on both clocks, so its frame is drawn before the next event
        // or report.
        pass(20);
    }

    void tap(String xy) {
        String[] at = xy.split(",");
        // The tap is stamped with the machine time; only TAP_TYPE_TAP commands are sent, and a
        // double tap is two of them.
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, Integer.parseInt(at[0]), Integer.parseInt(at[1]), System.currentTimeMillis());
    }

    /** Lets ms pass on the looper's clock alone, a frame at a time. */
    static void idle(long ms) {
        // Splits the span into 15 ms steps, so 40 ms becomes 15, 15 and 10, and due frame
        // callbacks run at each step instead of once at the end.
        for (long step; ms > 0; ms -= step) {
            step = Math.min(ms, 15);
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS);
        }
    }

    /** Lets ms pass for the face on both clocks: the machine's, which the faces read, and the looper's. */
    static void pass(long ms) throws InterruptedException {
        for (long step; ms > 0; ms -= step) {
            step = Math.min(ms, 15);
            // Sleeps first, so System.currentTimeMillis has moved on by the time the looper work
            // for this step runs.
            Thread.sleep(step);
            idle(step);
        }
    }

    void report(String face, int n, String event) throws Exception {
        // Named after the face and the event index, with the start as 0, under a path relative to
        // the working directory.
        File png = new File("target/host/" + face + "-" + n + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            surface.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder line = new StringBuilder(event + " -> " + png);
        // Drains every started activity, so each report lists only the activities started since
        // the one before.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            line.append(" | started ").append(started);
        }
        // Prints only the latest toast text, then resets the toast shadow so the next report
        // counts from zero.
        if (ShadowToast.shownToastCount() > 0) {
            line.append(" | toast \"").append(ShadowToast.getTextOfLatestToast()).append('"');
            ShadowToast.reset();
        }
        System.out.println(line);
    }
}
