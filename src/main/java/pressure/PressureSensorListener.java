package pressure;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.text.DecimalFormat;

/**
 * Keeps the last pressure, in the unit tipoPressione names, for a widget that polls it from
 * another thread.
 */
public class PressureSensorListener implements SensorEventListener {
    private final DecimalFormat format = new DecimalFormat("###0.00");
    private final SharedPreferences prefs;
    /** "" until the first event. */
    public volatile String reading = "";

    public PressureSensorListener(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor reports hPa; an unknown unit falls back to hPa.
        switch (prefs.getString("tipoPressione", "hpa").toLowerCase()) {
            case "mmhg":
                reading = format.format(event.values[0] * 0.750061561303) + " mmHg";
                break;
            case "inhg":
                reading = format.format(event.values[0] / 33.8638866667) + " inHg";
                break;
            case "psi":
                reading = format.format(event.values[0] * 0.014503773773) + " psi";
                break;
            default:
                reading = format.format(event.values[0]) + " hPa";
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
