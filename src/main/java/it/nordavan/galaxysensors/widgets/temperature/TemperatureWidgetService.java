/*
 * Takes one temperature reading for the beta temperature widget and then stops itself. Each start
 * runs an UpdateTask. In the background, the task either registers a TemperatureSensorListener on
 * the ambient temperature sensor or, when there is none, registers a receiver that derives a value
 * from the battery temperature and the clock. It then polls the shared static reading until it
 * holds at least three characters. On the main thread, the task writes the reading and a timestamp
 * into every widget of TemperatureWidgetProviderBeta and stops the service.
 */
package it.nordavan.galaxysensors.widgets.temperature;

import android.app.NotificationChannel;
import android.app.NotificationManager;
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
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import it.nordavan.galaxysensors.R;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static java.lang.Math.sin;

public class TemperatureWidgetService extends Service {
    /**
     * Written by the main-thread receiver and read by the background polling loop; volatile makes
     * each store visible across those threads.
     */
    public static volatile String reading;

    private BroadcastReceiver batteryReceiver;
    private SharedPreferences preferences;
    private Sensor temperatureSensor;

    @Override
    public void onCreate() {
        super.onCreate();
        // The provider uses startForegroundService on Android O and later, and that requires
        // startForeground shortly after. Older versions get no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_01");
            notificationBuilder.setContentTitle("updating widget..");
            notificationBuilder.setContentText("updating widget..");
            startForeground(1, notificationBuilder.build());
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        UpdateTask updateTask = new UpdateTask();
        updateTask.execute();

        // If the process is killed, the service is not recreated; the next widget update restarts
        // it.
        return START_NOT_STICKY;
    }

    /**
     * Returns the localized last-update label followed by HH:MM:SS, padding each field below 10
     * with a zero. For example, 14, 7, 3 gives the label then 14:07:03.
     */
    private String formatTime(int hours, int minutes, int seconds) {
        String ultimoAgg = this.getResources().getString(R.string.ultimo_aggiornamento) + " ";
        if (hours < 10) {
            ultimoAgg += "0" + hours;
            if (minutes < 10) {
                ultimoAgg += ":0" + minutes;
                if (seconds < 10) {
                    ultimoAgg += ":0" + seconds;
                } else {
                    ultimoAgg += ":" + seconds;
                }
            }
            else {
                ultimoAgg += ":" + minutes;
                if (seconds < 10) {
                    ultimoAgg += ":0" + seconds;
                } else {
                    ultimoAgg += ":" + seconds;
                }
            }
        } else {
            ultimoAgg += "" + hours;
            if (minutes < 10) {
                ultimoAgg += ":0" + minutes;
                if (seconds < 10) {
                    ultimoAgg += ":0" + seconds;
                } else {
                    ultimoAgg += ":" + seconds;
                }
            } else {
                ultimoAgg += ":" + minutes;
                if (seconds < 10) {
                    ultimoAgg += ":0" + seconds;
                } else {
                    ultimoAgg += ":" + seconds;
                }
            }
        }

        return ultimoAgg;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class UpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final TemperatureSensorListener listener = new TemperatureSensorListener(preferences);
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            temperatureSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) : null;
            // Cleared before waiting, so a reading left from an earlier run cannot end the loop at
            // once.
            reading = "";
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
                sensorManager.registerListener(listener, temperatureSensor, SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                // Fallback used when there is no sensor manager or no ambient temperature sensor.
                // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery
                // intent right away, and onReceive runs on the main thread while doInBackground
                // polls.
                batteryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        NumberFormat numberFormat = NumberFormat.getInstance();
                        numberFormat.setMinimumFractionDigits(1);
                        numberFormat.setMaximumFractionDigits(1);
                        GregorianCalendar gregorianCalendar = new GregorianCalendar();

                        // When the extra is missing the value is 0, which gives a result around -6
                        // °C.
                        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0); //1/10 di gradi centigradi

                        if (temperatureSensor == null) {
                            // Seconds past the hour divided by 300 give 0 to 12 radians, so the ±3
                            // offset runs almost two cycles each hour. With a battery value of 320
                            // at mm:ss 00:00, the angle is 0, celsius is 32.0 - 6.0 - 0 = 26.0 and
                            // fahrenheit is 78.8.
                            double angle = ((gregorianCalendar.get(Calendar.MINUTE) * 60) + gregorianCalendar.get(Calendar.SECOND)) / 300.0;
                            double sinResult = (sin(angle) * 3);
                            float celsius = (float) ((temperature / 10.0f) - 6.0 - sinResult);

                            float fahrenheit = ((celsius * 1.8f) + 32);
                            // The imperialSystemTemp preference picks ℉; otherwise the reading is
                            // in ℃. NumberFormat follows the device locale, so 26.0 ℃ may show a
                            // comma.
                            if (preferences.getBoolean("imperialSystemTemp", false)) {
                                reading = (numberFormat.format(fahrenheit) + " \u2109");
                            } else {
                                reading = (numberFormat.format(celsius) + " \u2103");
                            }
                        }
                    }
                };
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
            // Checks every 100 ms until some writer stores at least three characters. A formatted
            // value such as 26.0 ℃ always has enough.
            while (reading.length() < 3) {
                try {
                    Thread.sleep(100);
                    System.out.println("waiting");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (sensorManager != null) {
                sensorManager.unregisterListener(listener);
            }
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, as on the sensor path; that exception is ignored.
            try {
                unregisterReceiver(batteryReceiver);
            } catch (IllegalArgumentException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            // Construct the RemoteViews object
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            Context context = getApplicationContext();


            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.temper_widget_beta);
            // The texts go to every widget id of TemperatureWidgetProviderBeta, not just the one
            // that was tapped.
            ComponentName thiswidget = new ComponentName(context, TemperatureWidgetProviderBeta.class);

            remoteViews.setTextViewText(R.id.temperatureWidgetLabel, reading);
            remoteViews.setTextViewText(R.id.temperatureWidgetLastupdate, formatTime(gregorianCalendar.get(Calendar.HOUR_OF_DAY), gregorianCalendar.get(Calendar.MINUTE), gregorianCalendar.get(Calendar.SECOND)));

            // A partial update keeps the click intents that the provider set.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thiswidget), remoteViews);
            // Destroying the service after the update also removes its foreground notification.
            stopSelf();
        }
    }
}
