/*
 * Produces one widget reading per start and then stops. onStartCommand launches a PollTask whose
 * background step first clears the shared static reading. It then registers WidgetListener on the
 * ambient-temperature sensor or, on devices without one, a battery broadcast receiver that
 * estimates the temperature. The task spins until one of them sets reading and unregisters both.
 * onPostExecute then runs on the main thread, writes the value and a timestamp into all widgets,
 * and calls stopSelf.
 */
package it.nordavan.galaxysensors;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.util.GregorianCalendar;

public class WidgetService extends Service {
	
	// volatile: the poll task waits on it while a listener or receiver on another thread sets it
	public static volatile String reading=null;
	//creo i listener
	private WidgetListener listener;
	//creo i sensori
	private SensorManager sensormanager;
	/**
	 * Stays null on devices without an ambient-temperature sensor; the battery receiver tests this
	 * before it writes a reading.
	 */
	private Sensor temperatureSensor;
	//istanzio le preferences
	private SharedPreferences prefs;
	private BroadcastReceiver mBatInfoReceiver; 
	private void handleIntent(Intent intent){
		new PollTask().execute();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		handleIntent(intent);
		// With START_NOT_STICKY, a killed service is not recreated until the next startService,
		// such as the one from the widget provider.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// costruisce la stringa dell'ora dell'ultimo aggiornamento
	private String buildTimeString(int h, int m, int s){
		String time;
		// Appends hh:mm:ss to the ultimo_aggiornamento string, padding each part below 10 with a
		// zero: 9, 5 and 30 give "09:05:30".
		time=getResources().getString(R.string.ultimo_aggiornamento);
        if(h<10){
        	time=time+"0"+h;
        }
        else{
        	time=time+h;
        }
        if(m<10){
        	time=time+":0"+m;
        }
        else{
        	time=time+":"+m;
        }
        if(s<10){
        	time=time+":0"+s;
        }
        else{
        	time=time+":"+s;
        }
        return time;
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns no binder; the service is used only through startService.
		return null;
	}
	// classe che legge la temperatura e aggiorna il widget
		private class PollTask extends AsyncTask<Void, Void, Void> {
				
			@Override
			protected Void doInBackground(Void... arg0) {
				
				prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
				listener = new WidgetListener(prefs);
				sensormanager = (SensorManager)getSystemService(SENSOR_SERVICE);
				temperatureSensor = sensormanager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
				// Cleared so the wait below ends only on a new reading from the listener or receiver.
				reading=null;
				if(sensormanager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)!=null){
					// SENSOR_DELAY_FASTEST asks for the highest event rate, so the first event,
					// which ends the wait, is not rate-limited.
					sensormanager.registerListener(listener, temperatureSensor, SensorManager.SENSOR_DELAY_FASTEST);
				}else{
					// senza sensore la temperatura viene stimata da quella della batteria
					mBatInfoReceiver = new BroadcastReceiver() {	
				    	@Override
				    	public void onReceive(Context ctxt, Intent intent) {
				    		NumberFormat nf = NumberFormat.getInstance();
				            nf.setMinimumFractionDigits(1);
				            nf.setMaximumFractionDigits(1);
				            GregorianCalendar now = new GregorianCalendar();
				    		String temperatureData;
				    		float fTemp;
		                    // EXTRA_TEMPERATURE is in tenths of a degree Celsius; the value is 0
		                    // if the extra is missing.
		                    int batTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		                    if(temperatureSensor==null){
		                    	// An offset between -3 and 3 whose sine argument is the seconds
		                    	// past the hour divided by 300, in radians.
		                    	double vary = 3*Math.sin((((now.get(GregorianCalendar.MINUTE)*60+now.get(GregorianCalendar.SECOND))/300.0)));
		                    	// For example, batTemp 315 at minute 0, second 0 gives vary 0, so
		                    	// 31.5 - 6 = 25.5 °C, and 25.5*1.8+32 = 77.9 °F, each formatted
		                    	// with one decimal.
		                    	float cTemp = (float) ((((float) batTemp /10)-6-vary));
		                    	fTemp = (cTemp * 1.8f) + 32;
		                    	if(prefs.getBoolean("imperialSystemTemp", false)){
		                    		temperatureData = nf.format(fTemp)+" ℉";
		                    	}
		                    	else{
		                    		temperatureData = nf.format(cTemp)+" ℃";
		                    	}
		                    	reading=temperatureData;
		                    }
		            	}
					};
		        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
		        // battery state right after it registers and the wait below can end at once.
		        // onReceive runs on the main thread while this task spins on a background thread.
		        registerReceiver(mBatInfoReceiver,
		                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				}
				while(reading==null);
				// Both are unregistered because either branch may have run; unregistering a sensor
				// listener that was never registered has no effect.
				sensormanager.unregisterListener(listener);
				try {
		            // In the sensor branch this task registered no receiver, and the
		            // IllegalArgumentException thrown for an unregistered receiver is ignored.
		            unregisterReceiver(mBatInfoReceiver);
		        } catch (IllegalArgumentException e) {
		        }
				return null;
			}
			
			@Override
			protected void onPostExecute(Void v) {
				GregorianCalendar cal = new GregorianCalendar();
				Context context = getApplicationContext();
	            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.sensor_appwidget_layout);
	            ComponentName thisWidget = new ComponentName(context, GalaxyWidgetProvider.class);
	
	            // reading is non-null here, since doInBackground returns only after the wait ends.
	            remoteViews.setTextViewText(R.id.widgetlabel, reading);
	            remoteViews.setTextViewText(R.id.widgetlastupdate, buildTimeString(cal.get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE), cal.get(GregorianCalendar.SECOND)));

	            // A partial update keeps the click intent that the provider set.
	            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
	            // Ends the service once the widget shows the new value.
	            stopSelf();
			}
		}

}
