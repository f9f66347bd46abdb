/*
 * Shows the first value of each sensor event as a percentage with two decimals in a shared
 * MainActivity text view. It also raises a shared accuracy icon to medium and then high as seconds
 * pass since construction, tinted with the "TextColor" preference (white by default).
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

public class HumidityListener implements SensorEventListener {
    long startTime;
    DecimalFormat format = new DecimalFormat("#0.00");
    private final SharedPreferences prefs;
    String lastText;

    public HumidityListener(SharedPreferences prefs) {
        this.prefs = prefs;
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accuracy icon improves with the seconds elapsed since the listener was created
        if ((System.currentTimeMillis() - startTime) / 1000 > MainActivity.maxDelay) {
            // Elapsed time uses integer division, so 2999 ms counts as 2 seconds, and each branch
            // fires only once whole seconds strictly exceed the delay; before initialDelay the
            // icon is left unchanged.
            MainActivity.humidityAccuracyImage.setImageResource(R.drawable.accuracy_high_vectorized);
            MainActivity.humidityAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
        } else if ((System.currentTimeMillis() - startTime) / 1000 > MainActivity.initialDelay) {
            MainActivity.humidityAccuracyImage.setImageResource(R.drawable.accuracy_medium_vectorized);
            MainActivity.humidityAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
        }
        // The "#0.00" pattern always keeps two decimals, so 45.5 becomes "45.50 %".
        lastText = format.format(event.values[0]) + " %";
        MainActivity.humidityView.setText(lastText);
    }

    /**
     * Accuracy reports from the framework are ignored; the icon follows elapsed time only.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
