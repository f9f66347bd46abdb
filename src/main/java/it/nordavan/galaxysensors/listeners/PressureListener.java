/*
 * Turns a pressure event into text in the unit chosen by tipoPressione, plus an altitude computed
 * against the altimeterZero reference, and writes both to MainActivity's static views. The
 * pressure and altitude accuracy icons move to medium and then high together, using the same
 * whole-second thresholds as the other listeners.
 */
package it.nordavan.galaxysensors.listeners;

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

public class PressureListener implements SensorEventListener {
	SharedPreferences prefs;
	String pressure;
	String height;
	DecimalFormat df = new DecimalFormat("###0.00");
	long timeInMillis;
	
	public PressureListener(SharedPreferences prefs){
		this.prefs=prefs;
		timeInMillis = System.currentTimeMillis();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		
		// Both icons share this sensor's timing, because the altitude comes from the same reading.
		if( ( (System.currentTimeMillis()-timeInMillis)/1000 )>MainActivity.maxDelay ){
			MainActivity.pressureAccuracyImage.setImageResource(R.drawable.accuracy_high_vectorized);
			MainActivity.pressureAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
			MainActivity.heightAccuracyImage.setImageResource(R.drawable.accuracy_high_vectorized);
			MainActivity.heightAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
		}else if( ( (System.currentTimeMillis()-timeInMillis)/1000 )>MainActivity.initialDelay ){
			MainActivity.pressureAccuracyImage.setImageResource(R.drawable.accuracy_medium_vectorized);
			MainActivity.pressureAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
			MainActivity.heightAccuracyImage.setImageResource(R.drawable.accuracy_medium_vectorized);
			MainActivity.heightAccuracyImage.getDrawable().setColorFilter(prefs.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
		}
		
			// Lower-cased, so any capitalisation matches. A value outside these four leaves
			// pressure unchanged, which is null before the first match. From 1013.25 hPa, dividing
			// by 33.8638866667 gives 29.92 inHg, multiplying by 0.750061561303 gives 760.00 mmHg,
			// and multiplying by 0.014503773773 gives 14.70 psi.
			switch(prefs.getString("tipoPressione", "hpa").toLowerCase()){
			case "hpa":
				pressure = df.format(event.values[0])+" hPa";
				break;
			case "inhg":
				pressure = df.format(event.values[0]/33.8638866667)+" inHg";
				break;
			case "mmhg":
				pressure = df.format(event.values[0]*0.750061561303)+" mmHg";
				break;
			case "psi":
				pressure = df.format(event.values[0]*0.014503773773)+" psi";
				break;
			}
			// The sea-level reference in hPa for getAltitude is stored as a string; empty or
			// non-integer text falls back to 1013.
			int altimeterZero; try{altimeterZero = Integer.parseInt(prefs.getString("altimeterZero", "1013"));}catch(NumberFormatException e){ altimeterZero=1013;}
			if(prefs.getBoolean("imperialSystemHeight", false)){
				// getAltitude gives metres from the reference and the measured pressure, 0 when
				// the two are equal. Math.abs shows heights below the reference without a sign,
				// and 3.2808 turns 100 m into 328.08 ft.
				height = df.format(Math.abs((SensorManager.getAltitude(altimeterZero, event.values[0]))*3.2808))+" ft";
			}else{
				height = df.format(Math.abs((SensorManager.getAltitude(altimeterZero, event.values[0]))))+" m";
			}
			
			MainActivity.pressureView.setText(pressure);
			MainActivity.heightView.setText(height.replace("-", ""));
	}
}
