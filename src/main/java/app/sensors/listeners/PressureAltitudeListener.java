/*
 * Turns each pressure reading into two texts for shared MainActivity views: the pressure in the
 * unit picked in preferences, and an altitude derived from it against a reference pressure. The
 * pressure and height accuracy icons move to medium and then high once whole seconds since
 * construction exceed MainActivity's delays. Both icons are tinted with the "TextColor"
 * preference.
 */
package app.sensors.listeners;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import it.nordavan.galaxysensors.MainActivity;
import it.nordavan.galaxysensors.R;

import java.text.DecimalFormat;

public class PressureAltitudeListener implements SensorEventListener {
    long startTime;
    DecimalFormat format = new DecimalFormat("###0.00");
    SharedPreferences prefs;
    String pressureText;
    String altitudeText;

    public PressureAltitudeListener(SharedPreferences prefs) {
        this.prefs = prefs;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accuracy icons improve with the seconds elapsed since the listener was created
        if ((System.currentTimeMillis() - startTime) / 1000 > MainActivity.maxDelay) {
            // Both icons change together because the altitude is computed from the same pressure
            // value.
            MainActivity.pressureAccuracyImage.setImageResource(R.drawable.accuracy_high_vectorized);
            MainActivity.pressureAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);

            MainActivity.heightAccuracyImage.setImageResource(R.drawable.accuracy_high_vectorized);
            MainActivity.heightAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
        } else if ((System.currentTimeMillis() - startTime) / 1000 > MainActivity.initialDelay) {
            MainActivity.pressureAccuracyImage.setImageResource(R.drawable.accuracy_medium_vectorized);
            MainActivity.pressureAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);

            MainActivity.heightAccuracyImage.setImageResource(R.drawable.accuracy_medium_vectorized);
            MainActivity.heightAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
        }

        // Sensor reports hPa; convert to the unit chosen in the settings
        switch (prefs.getString("tipoPressione", "hpa").toLowerCase()) {
            // The preference is lowercased first, so "HPA" or "InHg" still match, and any other
            // value falls back to hPa. For 1013.25 hPa this gives about 760.00 mmHg, 29.92 inHg or
            // 14.70 psi.
            case "hpa":
                pressureText = format.format(event.values[0]) + " hPa";
                break;
            case "mmhg":
                pressureText = format.format(event.values[0] * 0.750061561303) + " mmHg";
                break;
            case "inhg":
                pressureText = format.format(event.values[0] / 33.8638866667) + " inHg";
                break;
            case "psi":
                pressureText = format.format(event.values[0] * 0.014503773773) + " psi";
                break;
            default:
                pressureText = format.format(event.values[0]) + " hPa";
                break;
        }

        // This is the sea-level pressure in hPa passed to SensorManager.getAltitude. It stays 1013
        // when the stored "altimeterZero" text is not a whole number, for example "1013.25",
        // because Integer.parseInt throws and the exception is swallowed.
        int referenceAltitude = 1013;

        try {
            referenceAltitude = Integer.parseInt(prefs.getString("altimeterZero", "1013"));
        } catch (NumberFormatException ignored) {
        }

        if (prefs.getBoolean("imperialSystemHeight", false)) {
            // Multiplying by 3.2808 converts metres to feet. The absolute value drops the sign, so
            // a reading above the reference pressure, which yields a negative altitude, is shown
            // as a positive distance.
            altitudeText = format.format(Math.abs(SensorManager.getAltitude(referenceAltitude, event.values[0]) * 3.2808)) + " ft";
        } else {
            altitudeText = format.format(Math.abs(SensorManager.getAltitude(referenceAltitude, event.values[0]))) + " m";
        }

        MainActivity.pressureView.setText(pressureText);
        MainActivity.heightView.setText(altitudeText.replace("-", ""));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
