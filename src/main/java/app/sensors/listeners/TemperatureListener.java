/*
 * Shows each temperature reading in MainActivity's temperature view, in Celsius or, when the
 * "imperialSystemTemp" preference is set, in Fahrenheit. Like the other listeners, it sets the
 * accuracy icon to medium once whole elapsed seconds since construction exceed initialDelay and to
 * high once they exceed maxDelay, tinted by "TextColor".
 */
package app.sensors.listeners;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import it.nordavan.galaxysensors.MainActivity;
import it.nordavan.galaxysensors.R;

import java.text.DecimalFormat;

public class TemperatureListener implements SensorEventListener {
    /**
     * Set once in the constructor, so icon timing counts from when this listener was built, not
     * from its registration or its first event.
     */
    long startTime;
    DecimalFormat format = new DecimalFormat("#0.00");
    SharedPreferences prefs;
    String temperatureText;

    public TemperatureListener(SharedPreferences prefs) {
        this.prefs = prefs;
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accuracy icon improves with the seconds elapsed since the listener was created
        if ((System.currentTimeMillis() - startTime) / 1000 > MainActivity.maxDelay) {
            MainActivity.temperatureAccuracyImage.setImageResource(R.drawable.accuracy_high_vectorized);
            MainActivity.temperatureAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
        } else if ((System.currentTimeMillis() - startTime) / 1000 > MainActivity.initialDelay) {
            MainActivity.temperatureAccuracyImage.setImageResource(R.drawable.accuracy_medium_vectorized);
            MainActivity.temperatureAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
        }

        if (prefs.getBoolean("imperialSystemTemp", false)) {
            // Converts Celsius to Fahrenheit, so 25 °C gives 25 × 1.8 + 32 = 77.00 °F.
            temperatureText =  format.format(event.values[0] * 1.8 + 32) + " °F";
        } else {
            temperatureText = format.format(event.values[0]) + " °C";
        }

        MainActivity.temperatureView.setText(temperatureText);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
