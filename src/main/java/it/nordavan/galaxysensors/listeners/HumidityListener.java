/*
 * Shows relative humidity in MainActivity.humidityView. As the time since construction passes
 * MainActivity's initialDelay and then maxDelay, it switches humidityAccuracyImage to the medium
 * and then the high accuracy icon. It writes straight to MainActivity's static views, so those
 * must be set before events arrive.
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

public class HumidityListener implements SensorEventListener {
	private SharedPreferences prefs;
	String humidity;
	long timeInMillis;
	DecimalFormat df = new DecimalFormat("#0.00");
	
	public HumidityListener(SharedPreferences prefs){
		this.prefs=prefs;
		// Accuracy timing starts here, so a new listener starts the icon progression over.
		timeInMillis = System.currentTimeMillis();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		// Whole elapsed seconds (2999 ms counts as 2). The higher threshold is tested first;
		// before initialDelay the icon is left as is.
		if( ( (System.currentTimeMillis()-timeInMillis)/1000 )>MainActivity.maxDelay ){
			MainActivity.humidityAccuracyImage.setImageResource(R.drawable.accuracy_high_vectorized);
			// The icon is tinted with the TextColor preference, white by default, using MULTIPLY,
			// so it follows the text colour.
			MainActivity.humidityAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
		}else if( ( (System.currentTimeMillis()-timeInMillis)/1000 )>MainActivity.initialDelay ){
			MainActivity.humidityAccuracyImage.setImageResource(R.drawable.accuracy_medium_vectorized);
			MainActivity.humidityAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
		}
		// The "#0.00" pattern keeps two decimals and a leading zero: 45.678 gives "45.68 %".
		humidity = df.format(event.values[0])+" %";
		MainActivity.humidityView.setText(humidity);
	}
	
}
