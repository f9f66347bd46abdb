/*
 * Extends the plain pressure listener: the parent first formats each event into reading, and only
 * then is that fresh string copied to the static PressureWidgetService.reading.
 */
package it.nordavan.galaxysensors.widgets.pressure;

import android.content.SharedPreferences;
import android.hardware.SensorEvent;

/**
 * Hands each reading to PressureWidgetService.reading, which the service waits on.
 */
public class PressureSensorListener extends pressure.PressureSensorListener {

    public PressureSensorListener(SharedPreferences prefs) {
        super(prefs);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        super.onSensorChanged(event);
        PressureWidgetService.reading = reading;
    }
}
