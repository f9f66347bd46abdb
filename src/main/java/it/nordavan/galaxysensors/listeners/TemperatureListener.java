/*
 * Shows the ambient temperature in MainActivity.temperatureView, in Fahrenheit when
 * imperialSystemTemp is set. It moves temperatureAccuracyImage to the medium and then the high
 * accuracy icon as the time since this listener was built passes MainActivity's initialDelay and
 * then maxDelay.
 */
package it.nordavan.galaxysensors.listeners;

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
	SharedPreferences prefs;
	String temperature;
	/**
	 * The "#0.00" pattern keeps a leading zero: 0.5 gives "0.50", unlike the widget's "##.00",
	 * which gives ".50".
	 */
	DecimalFormat df = new DecimalFormat("#0.00");
	long timeInMillis;
	
	public TemperatureListener(SharedPreferences prefs){
		this.prefs=prefs;
		// Accuracy timing starts here, so each new listener leaves the icon as it is for the first
		// initialDelay seconds.
		timeInMillis = System.currentTimeMillis();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Whole elapsed seconds since construction; the higher threshold is tested first, and
		// before initialDelay the icon is untouched.
		if( ( (System.currentTimeMillis()-timeInMillis)/1000 )>MainActivity.maxDelay ){
			MainActivity.temperatureAccuracyImage.setImageResource(R.drawable.accuracy_high_vectorized);
			// The icon is tinted with the TextColor preference, white by default, using MULTIPLY.
			MainActivity.temperatureAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
		}else if( ( (System.currentTimeMillis()-timeInMillis)/1000 )>MainActivity.initialDelay ){
			MainActivity.temperatureAccuracyImage.setImageResource(R.drawable.accuracy_medium_vectorized);
			MainActivity.temperatureAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
		}
		if(prefs.getBoolean("imperialSystemTemp", false)){
			// For example, 21.5 °C becomes 21.5*1.8+32 = 70.7, shown as "70.70 °F".
			temperature = df.format((event.values[0]*1.8)+32.0)+" °F";
		}
		else{
			temperature = df.format((event.values[0]))+" °C";
			
		}	
		MainActivity.temperatureView.setText(temperature);
	}
}
