/*
 * Displays the first value of each sensor event in lux, rounded to two decimals, in MainActivity's
 * light text view; accuracy reports are ignored and no icon is updated.
 */
package app.sensors.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import it.nordavan.galaxysensors.MainActivity;

import java.text.DecimalFormat;

public class LightListener implements SensorEventListener {

    private final DecimalFormat format = new DecimalFormat("##0.00");

    @Override
    public void onSensorChanged(SensorEvent event) {
        String lastText = format.format(event.values[0]) + " lux";
        MainActivity.lightView.setText(lastText);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
