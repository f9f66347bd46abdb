/*
 * Extends the plain temperature listener: the parent first turns each event into a °C or °F string
 * in reading, and only then is it copied to TemperatureWidgetService.reading.
 */
package it.nordavan.galaxysensors.widgets.temperature;

import android.content.SharedPreferences;
import android.hardware.SensorEvent;

/**
 * Hands each reading to TemperatureWidgetService.reading, which the service waits on.
 */
public class TemperatureSensorListener extends temperature.TemperatureSensorListener {

    public TemperatureSensorListener(SharedPreferences prefs) {
        super(prefs);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        super.onSensorChanged(event);
        TemperatureWidgetService.reading = reading;
    }
}
