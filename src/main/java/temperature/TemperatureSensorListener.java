package temperature;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.text.DecimalFormat;

/**
 * Keeps the last ambient temperature, in °C or °F as imperialSystemTemp says, for a widget that
 * polls it from another thread.
 */
public class TemperatureSensorListener implements SensorEventListener {
    private final DecimalFormat format = new DecimalFormat("#0.00");
    private final SharedPreferences prefs;
    /** "" until the first event. */
    public volatile String reading = "";

    public TemperatureSensorListener(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (prefs.getBoolean("imperialSystemTemp", false)) {
            reading = format.format(event.values[0] * 1.8 + 32) + " °F";
        } else {
            reading = format.format(event.values[0]) + " °C";
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
