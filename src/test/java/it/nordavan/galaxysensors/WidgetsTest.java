/*
 * Runs each home-screen widget of the app on Robolectric and checks its label as readings and unit
 * preferences change. Each test creates a widget and feeds fake sensor events until the label
 * shows the expected value. It then switches a unit preference and has the widget updated again.
 * Finally it removes the sensor so the widget falls back to the 30.0 °C battery state
 * sticky-broadcast by phone(), and checks the clicks. update() plays the system's part of an
 * update, and await() polls the widget's worker thread and the main looper. The Home shadow makes
 * updates sent by provider or partial updates reach the views that the test reads.
 */
package it.nordavan.galaxysensors;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ConcurrentModificationException;
import java.util.List;

import app.widget.pressure.PressureBetaKotlin;
import it.nordavan.galaxysensors.kotlinWidget.TemperatureBetaKotlin;
import it.nordavan.galaxysensors.widgets.pressure.PressureWidgetProviderBeta;
import it.nordavan.galaxysensors.widgets.pressure.PressureWidgetService;
import it.nordavan.galaxysensors.widgets.temperature.TemperatureWidgetProviderBeta;
import it.nordavan.galaxysensors.widgets.temperature.TemperatureWidgetService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers Home as the shadow of AppWidgetManager, which is why the field widgets can be reached
 * as a ShadowAppWidgetManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.Home.class)
public class WidgetsTest {
    /** The home screen's part that Robolectric lacks: an update by provider reaches its widgets. */
    @Implements(AppWidgetManager.class)
    public static class Home extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Turns the provider into the ids of its widgets and updates each one; a provider with
            // no widgets gives an empty array, so nothing changes.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                // reapply applies the actions to the existing view instead of building a new one,
                // so only what the partial update sets is changed.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Runs before each test, so every test starts with the same battery state and update
     * behaviour.
     */
    @Before
    public void phone() {
        // the battery state a phone keeps as a sticky broadcast: 30.0 °C
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        // as on a home screen, a full update stands for the whole widget, clicks included
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    private String text(int widget, int view) {
        // The widget and the view id must exist; the view must be a TextView.
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }

    /**
     * Lets the widget's worker thread and the main looper run until the view's text ends so,
     * feeding the sensor's reading (if any) to whoever listens meanwhile.
     */
    private String await(int widget, int view, String end, Sensor sensor, float value) throws InterruptedException {
        // Waits at most 250 rounds of 20 ms, about 5 s, and stops as soon as the text has the
        // wanted ending.
        for (int i = 0; i < 250 && !text(widget, view).endsWith(end); i++) {
            try {
                if (sensor != null) {
                    // The reading is sent again every round, because the listener may register
                    // only after the first send.
                    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                            .setValues(new float[]{value}).setTimestamp(1).build(), sensor);
                }
            } catch (ConcurrentModificationException e) {
                // the worker thread (un)registered meanwhile: the next round sends again
            }
            // Runs the tasks the worker posted to the main thread, such as the widget update
            // itself.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The actual text is the failure message, so a timeout shows what the widget displayed.
        assertTrue(text(widget, view), text(widget, view).endsWith(end));
        return text(widget, view);
    }

    private String await(int widget, int view, String end) throws InterruptedException {
        // With no sensor, nothing is fed; it only waits for the text.
        return await(widget, view, end, null, 0);
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Once added, the sensor is offered to the app by the SensorManager, so the widget listens
        // to it.
        sensors.addSensor(sensor);
        return sensor;
    }

    /** The system's part: the update broadcast to the provider, then the service it started, if any. */
    private void update(int widget, Class<? extends Service> service) {
        // Calls onUpdate directly on the provider instance that Robolectric bound to this widget.
        widgets.getAppWidgetProviderFor(widget).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{widget});
        if (service != null) {
            Intent started;
            // Takes started services off the queue until one names the wanted class; intents for
            // other components are dropped, so the provider must have started this service.
            do {
                started = shadowOf(app).getNextStartedService();
            } while (!started.getComponent().getClassName().equals(service.getName()));
            // Builds the service with the intent the provider sent, then runs onCreate and
            // onStartCommand with flags 0 and start id 1.
            Robolectric.buildService(service, started).create().startCommand(0, 1);
        }
    }

    /**
     * The image opens the app, and the time asks for an update of this widget. Last in a test:
     * Robolectric hands an explicit broadcast to every receiver of its action.
     */
    private void assertClicks(int widget, int image, int time, Class<? extends AppWidgetProvider> provider) {
        widgets.getViewFor(widget).findViewById(image).performClick();
        // getNextStartedActivity removes the intent it returns from the queue, so each click is
        // checked against its own start.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widgets.getViewFor(widget).findViewById(time).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast must be the update request, addressed explicitly to the provider and
        // carrying only this widget's id.
        Intent update = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(provider.getName(), update.getComponent().getClassName());
        assertArrayEquals(new int[]{widget}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    private static float number(String text) {
        // Keeps the text before the first space and drops thousands separators: "1,013.25 hPa"
        // becomes 1013.25.
        return Float.parseFloat(text.split(" ")[0].replace(",", ""));
    }

    @Test
    public void temperatureKotlinWidget() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // createWidget already calls the provider's onUpdate, so no update() is needed before the
        // first wait.
        int widget = widgets.createWidget(TemperatureBetaKotlin.class, R.layout.temperature_beta_kotlin);
        await(widget, R.id.temperatureWidgetLabel, "21.50 °C", sensor, 21.5f);
        assertTrue(text(widget, R.id.temperatureWidgetLastupdate).matches("Last update: +\\d\\d:\\d\\d:\\d\\d"));
        prefs.edit().putBoolean("imperialSystemTemp", true).commit();
        update(widget, null);
        // 30 °C × 9/5 + 32 = 86.00 °F.
        await(widget, R.id.temperatureWidgetLabel, "86.00 °F", sensor, 30f);

        // without a sensor, from the battery: 30.0 − 6 ± 3 °C
        sensors.removeSensor(sensor);
        update(widget, null);
        // 24 °C is 75.2 °F; ±3 °C is ±5.4 °F, plus rounding. This label ends in the single ℉ sign,
        // not "°F".
        assertEquals(75.2, number(await(widget, R.id.temperatureWidgetLabel, " \u2109")), 5.41);
        assertClicks(widget, R.id.temperatureWidgetImage, R.id.temperatureWidgetLastupdate, TemperatureBetaKotlin.class);
    }

    @Test
    public void pressureKotlinWidget() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_PRESSURE);
        int widget = widgets.createWidget(PressureBetaKotlin.class, R.layout.pressure_beta_kotlin);
        // The hectopascal value is shown unchanged: 1013.25 hPa.
        await(widget, R.id.pressureWidgetlabel, "1013.25 hPa", sensor, 1013.25f);
        assertTrue(text(widget, R.id.pressureWidgetlastupdate).startsWith("Last update:"));
        prefs.edit().putString("tipoPressione", "psi").commit();
        update(widget, null);
        // 1013.25 hPa × 0.0145038 ≈ 14.696, shown as 14.70 psi.
        await(widget, R.id.pressureWidgetlabel, "14.70 psi", sensor, 1013.25f);

        sensors.removeSensor(sensor);
        prefs.edit().putString("tipoPressione", "inhg").commit();
        update(widget, null);
        // Expects about 29.65 inHg ± 0.31, roughly 1004 ± 10 hPa.
        assertEquals(29.65, number(await(widget, R.id.pressureWidgetlabel, " inHg")), 0.31);
        assertClicks(widget, R.id.pressureWidgetImage, R.id.pressureWidgetlastupdate, PressureBetaKotlin.class);
    }

    @Test
    public void temperatureServiceWidget() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        int widget = widgets.createWidget(TemperatureWidgetProviderBeta.class, R.layout.temper_widget_beta);
        update(widget, TemperatureWidgetService.class);
        await(widget, R.id.temperatureWidgetLabel, "21.50 °C", sensor, 21.5f);
        assertTrue(text(widget, R.id.temperatureWidgetLastupdate).matches("Last update: +\\d\\d:\\d\\d:\\d\\d"));
        prefs.edit().putBoolean("imperialSystemTemp", true).commit();
        update(widget, TemperatureWidgetService.class);
        await(widget, R.id.temperatureWidgetLabel, "86.00 °F", sensor, 30f);

        sensors.removeSensor(sensor);
        prefs.edit().putBoolean("imperialSystemTemp", false).commit();
        update(widget, TemperatureWidgetService.class);
        // Metric again: 24 °C ± 3, within 3.01, ending in the single ℃ sign.
        assertEquals(24, number(await(widget, R.id.temperatureWidgetLabel, " \u2103")), 3.01);
        assertClicks(widget, R.id.temperatureWidgetImage, R.id.temperatureWidgetLastupdate, TemperatureWidgetProviderBeta.class);
    }

    @Test
    public void pressureServiceWidget() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_PRESSURE);
        // Set before the widget exists, so the first reading already comes in inHg: 1013.25 hPa ≈
        // 29.92 inHg.
        prefs.edit().putString("tipoPressione", "inhg").commit();
        int widget = widgets.createWidget(PressureWidgetProviderBeta.class, R.layout.pressure_widget_beta);
        update(widget, PressureWidgetService.class);
        await(widget, R.id.pressureWidgetlabel, "29.92 inHg", sensor, 1013.25f);
        assertTrue(text(widget, R.id.pressureWidgetlastupdate).startsWith("Last update:"));
        prefs.edit().putString("tipoPressione", "mmhg").commit();
        update(widget, PressureWidgetService.class);
        // 1000 hPa × 0.750062 ≈ 750.06 mmHg.
        await(widget, R.id.pressureWidgetlabel, "750.06 mmHg", sensor, 1000f);

        sensors.removeSensor(sensor);
        prefs.edit().putString("tipoPressione", "psi").commit();
        update(widget, PressureWidgetService.class);
        // 14.56 psi ≈ 1004 hPa; the 0.16 psi tolerance is about 11 hPa.
        assertEquals(14.56, number(await(widget, R.id.pressureWidgetlabel, " psi")), 0.16);
        assertClicks(widget, R.id.pressureWidgetImage, R.id.pressureWidgetlastupdate, PressureWidgetProviderBeta.class);
    }

    @Test
    public void classicWidget() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        int widget = widgets.createWidget(GalaxyWidgetProvider.class, R.layout.sensor_appwidget_layout);
        // This provider hands its work to WidgetService.
        update(widget, WidgetService.class);
        await(widget, R.id.widgetlabel, "21.50 °C", sensor, 21.5f);
        assertTrue(text(widget, R.id.widgetlastupdate).matches("Last update: +\\d\\d:\\d\\d:\\d\\d"));
        prefs.edit().putBoolean("imperialSystemTemp", true).commit();
        update(widget, WidgetService.class);
        await(widget, R.id.widgetlabel, "86.00 °F", sensor, 30f);

        sensors.removeSensor(sensor);
        update(widget, WidgetService.class);
        assertEquals(75.2, number(await(widget, R.id.widgetlabel, " \u2109")), 5.41);
        // the whole widget opens the app
        widgets.getViewFor(widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twoKotlinWidgetsUpdatedAtOnceLeaveNoReceiver() throws Exception {
        // Both widgets are created and updated in one call, so their workers run at the same time.
        int[] ids = widgets.createWidgets(TemperatureBetaKotlin.class, R.layout.temperature_beta_kotlin, 2);
        await(ids[0], R.id.temperatureWidgetLabel, "\u2103");
        await(ids[1], R.id.temperatureWidgetLabel, "\u2103");
        // After both labels are done, no battery receiver may stay registered: each worker must
        // unregister its own receiver even when two run concurrently.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
    }

    @Test
    public void pressureListenerFallsBackToHectopascals() {
        // "bar" is not one of the units the other tests use.
        prefs.edit().putString("tipoPressione", "bar").commit();
        pressure.PressureSensorListener listener = new pressure.PressureSensorListener(prefs);
        // Before any event, the reading is the empty string.
        assertEquals("", listener.reading);
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE))
                .setValues(new float[]{1000f}).setTimestamp(1).build());
        // The unknown unit is shown in hectopascals with two decimals.
        assertEquals("1000.00 hPa", listener.reading);
    }
}
