/*
 * Turns one ambient-temperature event into display text and publishes it to WidgetService.reading,
 * in Fahrenheit when the imperialSystemTemp preference is set and in Celsius otherwise.
 */
package it.nordavan.galaxysensors;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.text.DecimalFormat;

/**
 * Hands one reading to WidgetService.reading, which the service waits on.
 */
public class WidgetListener implements SensorEventListener {
	SharedPreferences prefs;
	String temperature;
	/**
	 * The "##.00" pattern drops a leading zero: 0.5 gives ".50" and 21.456 gives "21.46".
	 */
	DecimalFormat df = new DecimalFormat("##.00");
	
	public WidgetListener(SharedPreferences prefs){
		this.prefs=prefs;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(prefs.getBoolean("imperialSystemTemp", false)){
			// For example, 25 °C gives 25*1.8+32 = 77, shown as "77.00 °F".
			temperature = df.format((event.values[0]*1.8)+32.0)+" °F";
		}
		else{
			temperature = df.format((event.values[0]))+" °C";
		}
		WidgetService.reading=temperature;
	}
	
}
