/*
 * Adapts SensorEventListener2 so a subclass only implements sensorChanged: each onSensorChanged
 * call is forwarded to it, while accuracy changes and flush completions are dropped without any
 * effect.
 */
package com.branetra.bmwwatchface.misc;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;

/**
 * A SensorEventListener2 that hands each reading to sensorChanged.
 */
public abstract class SimpleSensorListener implements SensorEventListener2 {

    protected abstract void sensorChanged(SensorEvent event);

    @Override
    public void onSensorChanged(SensorEvent event) {
        sensorChanged(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onFlushCompleted(Sensor sensor) {
    }
}
