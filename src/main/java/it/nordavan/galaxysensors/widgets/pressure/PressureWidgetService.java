/*
 * Takes one pressure reading for the beta pressure widget and then stops itself. Each start runs
 * an UpdateTask. In the background, the task either registers a PressureSensorListener on the
 * device barometer or, when there is none, registers a receiver for battery broadcasts that
 * derives a synthetic value from the clock. It then polls the shared static reading until it holds
 * at least three characters. Back on the main thread, the task writes that reading and a timestamp
 * into every widget of PressureWidgetProviderBeta and calls stopSelf.
 */
package it.nordavan.galaxysensors.widgets.pressure;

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

public class PressureWidgetService extends Service {
    /**
     * Written by the main-thread receiver and read by the background polling loop; volatile makes
     * each store visible across those threads.
     */
    public static volatile String reading;

    private BroadcastReceiver batteryReceiver;
    private SharedPreferences preferences;
    private Sensor pressureSensor;

    @Override
    public void onCreate() {
        super.onCreate();
        // The provider uses startForegroundService on Android O and later, and that requires
        // startForeground shortly after. Older versions skip the channel and notification.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        UpdateTask updateTask = new UpdateTask();
        updateTask.execute();

        // If the process is killed, the service is not recreated; the next widget update starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Returns the localized last-update label followed by HH:MM:SS, zero-padding each field below
     * 10. For example, 9, 5, 30 gives the label then 09:05:30. The eight branches differ only in
     * that padding.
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
        // Only started, never bound.
        return null;
    }

    private class UpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // These fields are set on the background thread and read later by the receiver on the
            // main thread.
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final PressureSensorListener listener = new PressureSensorListener(preferences);
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            pressureSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) : null;
            // Cleared before waiting, so a value left from an earlier run cannot end the loop
            // below at once.
            reading = "";
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
                // SENSOR_DELAY_FASTEST asks for the highest event rate the sensor offers.
                sensorManager.registerListener(listener, pressureSensor, SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                // Fallback used when there is no sensor manager or no barometer.
                // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery
                // intent right away. onReceive then runs on the main thread while doInBackground
                // is polling.
                batteryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        NumberFormat numberFormat = NumberFormat.getInstance();
                        numberFormat.setMinimumFractionDigits(1);
                        numberFormat.setMaximumFractionDigits(1);
                        GregorianCalendar gregorianCalendar = new GregorianCalendar();

                        // In this branch pressureSensor is always null, so the check passes.
                        if (pressureSensor == null) {
                            double clockSeconds = (gregorianCalendar.get(Calendar.MINUTE) * 60) + gregorianCalendar.get(Calendar.SECOND);


                            // Seconds past the hour (0 to 3599) divided by 900 give 0 to about 4
                            // radians, so pressure swings by up to 10 around 1004. At mm:ss 15:00,
                            // clockSeconds is 900, sin(1) ≈ 0.841 and pressure ≈ 1012.4 hPa.
                            float pressure = (float) (sin(clockSeconds / 900.0) * 10) + 1004;
                            String tipoPressione = preferences.getString("tipoPressione", "hpa").toLowerCase();

                            // Converts from hPa to the unit stored under tipoPressione, which
                            // defaults to hpa; for example, 1012.4 hPa becomes 759.4 mmHg.
                            // NumberFormat follows the device locale, so the separator may be a
                            // comma. Any other stored value yields an empty string.
                            switch (tipoPressione) {
                                case "hpa": reading = (numberFormat.format(pressure) + " hPa");
                                    break;
                                case "mmhg": reading = (numberFormat.format(pressure * 0.750061561303) + " mmHg");
                                    break;
                                case "inhg": reading = (numberFormat.format(pressure / 33.8638866667) + " inHg");
                                    break;
                                case "psi": reading = (numberFormat.format(pressure * 0.014503773773) + " psi");
                                    break;
                                default: reading = "";
                            }
                        }
                    }
                };
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
            // Checks every 100 ms until some writer stores at least three characters. A formatted
            // value such as 1012.4 hPa passes that length on the first broadcast.
            while (reading.length() < 3) {
                try {
                    Thread.sleep(100);
                    System.out.println("waiting");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Both cleanups run on either path. unregisterReceiver throws IllegalArgumentException
            // for a receiver that is not registered, and that exception is ignored here.
            if (sensorManager != null) {
                sensorManager.unregisterListener(listener);
            }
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
            // Runs on the main thread once the wait loop has ended.
            Context context = getApplicationContext();


            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // A fresh RemoteViews carrying only the two texts. It is sent to every widget id of
            // PressureWidgetProviderBeta, not just the one that was tapped.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.pressure_widget_beta);
            ComponentName thiswidget = new ComponentName(context, PressureWidgetProviderBeta.class);

            remoteViews.setTextViewText(R.id.pressureWidgetlabel, reading);
            remoteViews.setTextViewText(R.id.pressureWidgetlastupdate, formatTime(gregorianCalendar.get(Calendar.HOUR_OF_DAY), gregorianCalendar.get(Calendar.MINUTE), gregorianCalendar.get(Calendar.SECOND)));

            // A partial update keeps the click intents that the provider set.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thiswidget), remoteViews);
            // Destroying the service after the update also removes its foreground notification.
            stopSelf();
        }
    }
}
