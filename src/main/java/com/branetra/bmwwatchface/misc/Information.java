/*
 * Reads device state for the watch face: battery charge as a percentage from the sticky battery
 * broadcast, and step counts delivered by registering a caller's listener on the step counter
 * sensor.
 */
package com.branetra.bmwwatchface.misc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.BatteryManager;

public class Information {

    public float getBatteryLevel(Context context)
    {
        // A null receiver registers nothing and just returns the last sticky battery broadcast, or
        // null if there is none.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Missing data yields 50 percent.
        if(level == -1 || scale == -1)
            return 50.0f;

        // Example: level 45 of scale 100 gives 45.0.
        return ((float)level / (float)scale) * 100.0f;
    }
    public void getStepsCount(Context context, SensorEventListener2 callback)
    {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepsCountSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        sensorManager.registerListener(callback, stepsCountSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }
}
