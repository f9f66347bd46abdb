/*
 * Drives a home screen widget that shows one air pressure value and the time it was read. onUpdate
 * calls updateWidget for each id, which sets the click intents with a full update and hands a
 * fresh instance to a worker thread. On that thread, startSensorReading blocks until the
 * instance's label holds a value. The value comes from a PressureSensorListener, or, on devices
 * without a pressure sensor, from a time-based curve computed inside a battery broadcast receiver.
 * The worker then posts refreshWidget to the main looper, which writes the label and a timestamp
 * into every instance of this widget.
 */
package app.widget.pressure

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
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.sin
import pressure.PressureSensorListener

class PressureBetaKotlin : AppWidgetProvider() {
    /**
     * Reset at the start of each reading; startSensorReading returns only once this has three or
     * more characters.
     */
    private var label: String? = null
    /**
     * The device's default pressure sensor, or null when it has none; the battery receiver checks
     * it through getSensor before computing a value.
     */
    private var sensor: Sensor? = null
    private var preferences: SharedPreferences? = null
    private var batteryReceiver: BroadcastReceiver? = null

    /**
     * Pads each field to two digits after the localized prefix, so 9, 5, 7 gives the prefix
     * followed by 09:05:07.
     */
    private fun formatLastUpdate(hours: Int, minutes: Int, seconds: Int, context: Context): String {
        var time = context.resources.getString(R.string.ultimo_aggiornamento) + " "
        time += if (hours < 10) "0$hours" else "" + hours
        time += if (minutes < 10) ":0$minutes" else ":$minutes"
        time += if (seconds < 10) ":0$seconds" else ":$seconds"
        return time
    }

    /**
     * Polls every 100 ms until a value arrives, so it must run off the main thread, and with a
     * context that may register receivers, which is why loadAndRefresh passes the application
     * context.
     */
    private fun startSensorReading(context: Context) {
        println("update widget")
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val listener = PressureSensorListener(preferences!!)
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
        label = ""
        if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST)
            println("using listener pression")
        } else {
            println("using battery pression")
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current intent at
            // once; with no Handler given, onReceive runs on the main thread while the worker
            // keeps polling.
            batteryReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // One fixed fraction digit in the default locale, so 1012.4 hPa prints as
                    // 1,012.4 in an English locale.
                    val nf = NumberFormat.getInstance()
                    nf.minimumFractionDigits = 1
                    nf.maximumFractionDigits = 1
                    val today = GregorianCalendar()
                    if (getSensor() == null) { //if system prodduces own pressure
                        val secondsIntoHour = (today[Calendar.MINUTE] * 60 + today[Calendar.SECOND]).toDouble()
                        val amplitude = 10.0
                        // secondsIntoHour/900 spans 0..4 rad over the hour, keeping the value between
                        // 994 and 1014 hPa. For example, at mm:ss 15:00, sin(1.0) ≈ 0.841 gives
                        // 1012.4 hPa.
                        val pressure = (sin(secondsIntoHour / 900.0) * amplitude).toFloat() + 1004.0f //hPa
                        if (preferences != null) {
                            val unit = preferences!!.getString("tipoPressione", "hpa")!!
                            // Matched case-insensitively; 1004.0 hPa becomes 29.6 inHg, 14.6 psi
                            // or 753.1 mmHg, and any other stored unit sets no label.
                            when (unit.lowercase(Locale.getDefault())) {
                                "hpa" -> setLabel(nf.format(pressure) + " " + "hPa")
                                "inhg" -> setLabel(nf.format(pressure / 33.8638866667) + " " + "inHg")
                                "psi" -> setLabel(nf.format(pressure * 0.014503773773) + " " + "psi")
                                "mmhg" -> setLabel(nf.format(pressure * 0.750061561303) + " " + "mmHg")
                            }
                        } else {
                            println("pref is null")
                        }
                    }
                }
            }
            context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }
        // Only a label of three or more characters ends the loop; the listener's reading is copied
        // once non-empty, while the receiver sets label through setLabel. An interrupt is printed
        // and polling goes on.
        while (label!!.length < 3) {
            try {
                if (listener.reading != "") {
                    label = listener.reading
                }
                Thread.sleep(100)
                println("waiting appo pressure")
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        // Both sources are released once a value is in; the catch absorbs the
        // IllegalArgumentException Android raises for a receiver it does not hold.
        sensorManager.unregisterListener(listener)
        try {
            context.unregisterReceiver(batteryReceiver)
        } catch (_: IllegalArgumentException) {
        }
    }

    /**
     * Writes this instance's label into every id of this provider, not only the id whose update
     * started the reading.
     */
    private fun refreshWidget(context: Context) {
        val today = GregorianCalendar()
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val remoteViews = RemoteViews(context.packageName, R.layout.pressure_beta_kotlin)
        val thisWidget = ComponentName(context, PressureBetaKotlin::class.java)
        remoteViews.setTextViewText(R.id.pressureWidgetlabel, label)
        remoteViews.setTextViewText(R.id.pressureWidgetlastupdate, formatLastUpdate(today[Calendar.HOUR_OF_DAY], today[Calendar.MINUTE], today[Calendar.SECOND], context))
        // A partial update keeps the click intents that updateWidget set.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews)
    }

    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Construct the RemoteViews object
        println("updateAppWidget")
        val views = RemoteViews(context.packageName, R.layout.pressure_beta_kotlin)

        //open the app onClick
        val intent = Intent(context, MainActivity::class.java)
        // FLAG_IMMUTABLE exists from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Android 6.0 (Marshmallow)
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.pressureWidgetImage, pendingIntent)
        } else {
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.pressureWidgetImage, pendingIntent)
        }
        // Tapping the last-update text sends ACTION_APPWIDGET_UPDATE for this id back to this
        // provider, so onUpdate starts a new reading. Using the id as request code keeps one
        // PendingIntent per instance, rather than FLAG_UPDATE_CURRENT overwriting the extras of a
        // shared one.
        val updateIntent = Intent(context, PressureBetaKotlin::class.java)
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        val updatePendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Marshmallow
            PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        views.setOnClickPendingIntent(R.id.pressureWidgetlastupdate, updatePendingIntent)
        // The reading polls in a loop, so it runs on a worker thread and the result is posted back
        // to the main looper. Each reading gets its own instance, so the readings of several ids
        // share no label or receiver.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val widget = PressureBetaKotlin()
        // Called on the main thread, as from onUpdate, the refresh posted by the worker waits
        // until this method and its full update finish.
        executor.execute { loadAndRefresh(widget, context, handler) }
        // The executor takes no more work, so its thread ends once the reading is done.
        executor.shutdown()
        // Instruct the widget manager to update the widget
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
     * Read by the battery receiver; null means the receiver computes the value itself.
     */
    fun getSensor(): Sensor? {
        return sensor
    }

    fun setLabel(label: String?) {
        this.label = label
    }

    companion object {
        var lastStatus: String? = null
        /**
         * Runs on the worker thread: first the blocking read, then a post so refreshWidget runs on
         * the main looper.
         */
        private fun loadAndRefresh(widget: PressureBetaKotlin, context: Context, handler: Handler) {
            val appContext = context.applicationContext
            widget.startSensorReading(appContext)
            handler.post { refreshOnMainThread(widget, context) }
        }

        private fun refreshOnMainThread(widget: PressureBetaKotlin, context: Context) {
            val appContext = context.applicationContext
            widget.refreshWidget(appContext)
        }
    }
}
