/*
 * Keeps a home screen widget showing one temperature and the time it was read. onUpdate calls
 * updateWidget per id; that method installs two click intents with a full update, then a
 * single-thread executor runs loadAndRefresh on a new instance. startSensorReading on that
 * instance blocks until its label is filled. The value comes from a TemperatureSensorListener when
 * an ambient temperature sensor exists. Otherwise it comes from a battery broadcast receiver that
 * derives it from the battery temperature and the time. refreshWidget, posted back to the main
 * looper, then shows the label and timestamp on every instance of this widget.
 */
package it.nordavan.galaxysensors.kotlinWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.RemoteViews
import it.nordavan.galaxysensors.MainActivity
import it.nordavan.galaxysensors.R
import java.text.NumberFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.Executors
import kotlin.math.sin
import temperature.TemperatureSensorListener

class TemperatureBetaKotlin : AppWidgetProvider() {
    /**
     * Emptied when a reading starts; it must reach three or more characters before
     * startSensorReading returns and refreshWidget can show it.
     */
    private var label: String? = null
    /**
     * Default ambient temperature sensor, or null when the device has none, in which case the
     * battery receiver computes the value.
     */
    private var sensor: Sensor? = null
    private var preferences: SharedPreferences? = null
    private var batteryReceiver: BroadcastReceiver? = null

    /**
     * Builds the localized prefix, then HH:mm:ss with two-digit fields, so 14, 3, 0 yields the
     * prefix followed by 14:03:00.
     */
    private fun formatLastUpdate(hours: Int, minutes: Int, seconds: Int, context: Context): String {
        var time = context.resources.getString(R.string.ultimo_aggiornamento) + " "
        time += if (hours < 10) "0$hours" else "" + hours
        time += if (minutes < 10) ":0$minutes" else ":$minutes"
        time += if (seconds < 10) ":0$seconds" else ":$seconds"
        return time
    }

    /**
     * Blocks with 100 ms sleeps until the label is filled, so it runs on the worker thread, and
     * gets the application context so registerReceiver is allowed.
     */
    private fun startSensorReading(context: Context) {
        println("update widget")
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val listener = TemperatureSensorListener(preferences!!)
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
        label = ""
        // With a sensor the listener supplies the text; without one, the receiver below sets label
        // directly.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST)
            println("using listener temp")
        } else {
            println("using battery temp")
            // Runs on the main thread for each battery broadcast while the worker polls; any
            // broadcast after the first only overwrites label.
            batteryReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                    // Always one fraction digit in the default locale, so 24.0 prints as 24.0
                    // rather than 24.
                    val nf = NumberFormat.getInstance()
                    nf.minimumFractionDigits = 1
                    nf.maximumFractionDigits = 1
                    val today = GregorianCalendar()
                    if (this@TemperatureBetaKotlin.getSensor() == null) { //if system uses own temperature
                        val secondsIntoHour = (today[Calendar.MINUTE] * 60 + today[Calendar.SECOND]).toDouble()
                        val amplitude = 3.0
                        // EXTRA_TEMPERATURE is in tenths of °C. For example, batteryTemperature 300
                        // at mm:ss 00:00 gives 30.0 − 6.0 − 0 = 24.0 °C. The sine term swings ±3 °C,
                        // with secondsIntoHour/300 spanning 0..12 rad over the hour. A missing extra
                        // defaults to 0, giving about −6 °C.
                        val temperature = ((batteryTemperature / 10.0f).toDouble() - 6.0 - sin(secondsIntoHour / 300.0) * amplitude).toFloat() //°c
                        // For example, 24.0 °C gives 1.8 × 24.0 + 32 = 75.2 °F.
                        val fahrenheit = 1.8f * temperature + 32
                        if (preferences != null) {
                            if (preferences!!.getBoolean("imperialSystemTemp", false)) {
                                setLabel(nf.format(fahrenheit.toDouble()) + " \u2109")
                            } else {
                                setLabel(nf.format(temperature.toDouble()) + " \u2103")
                            }
                        } else {
                            println("pref is null")
                        }
                    }
                }
            }
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so this registration delivers the
            // latest battery intent straight away.
            context.registerReceiver(
                batteryReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
        }
        // Ends only when label has three or more characters, from the listener's reading once
        // non-empty or from setLabel in the receiver. An InterruptedException is printed and the
        // loop continues.
        while (label!!.length < 3) {
            try {
                if (listener.reading != "") {
                    label = listener.reading
                }
                Thread.sleep(100)
                println("waiting appo temp")
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        // Both sources are dropped after one value; the catch swallows the
        // IllegalArgumentException Android raises when the receiver is not registered with it.
        sensorManager.unregisterListener(listener)
        try {
            context.unregisterReceiver(batteryReceiver)
        } catch (_: IllegalArgumentException) {
        }
    }

    /**
     * Meant for the main looper after a reading; it pushes this instance's label to all ids of
     * this provider at once.
     */
    private fun refreshWidget(context: Context) {
        val today = GregorianCalendar()
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val remoteViews = RemoteViews(context.packageName, R.layout.temperature_beta_kotlin)
        val thisWidget = ComponentName(context, TemperatureBetaKotlin::class.java)
        remoteViews.setTextViewText(R.id.temperatureWidgetLabel, label)
        remoteViews.setTextViewText(
            R.id.temperatureWidgetLastupdate,
            formatLastUpdate(
                today[Calendar.HOUR_OF_DAY],
                today[Calendar.MINUTE],
                today[Calendar.SECOND],
                context
            )
        )
        // A partial update keeps the click intents that updateWidget set.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews)
    }

    /**
     * Returns without waiting for a value; the text appears later when refreshWidget runs.
     */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Construct the RemoteViews object
        println("updateAppWidget")
        val views = RemoteViews(context.packageName, R.layout.temperature_beta_kotlin)

        //open the app onClick
        val intent = Intent(context, MainActivity::class.java)
        // FLAG_IMMUTABLE is available only from API 23, hence the split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Android 6.0 (Marshmallow)
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.temperatureWidgetImage, pendingIntent)
        } else {
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.temperatureWidgetImage, pendingIntent)
        }
        // Tapping the last-update text rebroadcasts ACTION_APPWIDGET_UPDATE for this id, so
        // onUpdate runs and a fresh reading starts. The id as request code gives each instance its
        // own PendingIntent, rather than FLAG_UPDATE_CURRENT overwriting the extras of one shared
        // intent.
        val updateIntent = Intent(context, TemperatureBetaKotlin::class.java)
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        val updatePendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Marshmallow
            PendingIntent.getBroadcast(
                context,
                appWidgetId,
                updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getBroadcast(
                context,
                appWidgetId,
                updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        views.setOnClickPendingIntent(R.id.temperatureWidgetLastupdate, updatePendingIntent)
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        // The polling read runs off the main thread, and refreshWidget is posted back to the main
        // looper afterwards. Each read gets its own instance, so the reads of several ids share no
        // label or receiver.
        executor.execute {
            loadAndRefresh(
                TemperatureBetaKotlin(),
                context,
                handler
            )
        }
        // The executor takes no more work, so its thread ends once the reading is done.
        executor.shutdown()
        // When called on the main thread, as from onUpdate, the posted refresh waits until this
        // full update is done, so the label is not replaced by the layout's default text.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * The battery receiver calls this; null tells it to compute the temperature itself.
     */
    fun getSensor(): Sensor? {
        return sensor
    }

    /**
     * Lets the receiver hand its formatted value to the polling loop in startSensorReading.
     */
    fun setLabel(label: String?) {
        this.label = label
    }

    companion object {
        var lastStatus: String? = null
        /**
         * Worker-thread body: the blocking read first, then a post so refreshWidget runs on the
         * main looper.
         */
        private fun loadAndRefresh(widget: TemperatureBetaKotlin, context: Context, handler: Handler) {
            val appContext = context.applicationContext
            widget.startSensorReading(appContext)
            handler.post {
                refreshOnMainThread(
                    widget,
                    context
                )
            }
        }

        private fun refreshOnMainThread(widget: TemperatureBetaKotlin, context: Context) {
            val appContext = context.applicationContext
            widget.refreshWidget(appContext)
        }
    }
}
