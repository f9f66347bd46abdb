/*
 * Robolectric tests of MainActivity as a user meets it: live readings from fake sensors, estimates
 * from the battery broadcast when sensors are missing, unit and fallback rules from the default
 * SharedPreferences, the settings screen, share and email intents, the notification posted on stop
 * and widget updates on pause. Each test writes preferences with commit() before start() or a
 * pause/resume cycle, then reads the results from the static views MainActivity exposes. start()
 * destroys the previous activity first, so one test can start several times and check each run.
 */
package it.nordavan.galaxysensors;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.sensors.listeners.PressureAltitudeListener;
import app.sensors.listeners.TemperatureListener;
import app.widget.pressure.PressureBetaKotlin;
import it.nordavan.galaxysensors.kotlinWidget.TemperatureBetaKotlin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Shadow of the system SensorManager: tests add fake sensors to it and push events to the
     * listeners the activity registered.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private ActivityController<MainActivity> controller;

    @Before
    public void phone() {
        // the battery state a phone keeps as a sticky broadcast: 30.0 °C
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
    }

    /** Ends the last activity, so that a theme change recreates none left from earlier tests. */
    @After
    public void close() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Runs create, start and resume, then drains the main looper so that posted updates reach the
     * views before the asserts.
     */
    private MainActivity start() {
        close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Tests add sensors before start(), so the activity finds them when it registers its
     * listeners.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /**
     * Builds a one-value event for the sensor and hands it straight to every listener registered
     * for it, so the view text can be checked on the next line.
     */
    private void send(Sensor sensor, float value) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{value}).setTimestamp(1).build(), sensor);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Takes the number before the first space and drops grouping commas, so 1,004.12 hPa gives
     * 1004.12.
     */
    private static float number(TextView view) {
        return Float.parseFloat(text(view).split(" ")[0].replace(",", ""));
    }

    /**
     * The resource id the shown drawable was created from, for comparing with R.drawable values.
     */
    private static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startWithoutSensorsEstimatesFromBattery() {
        MainActivity activity = start();
        // 30.0 − 6 ± 3
        assertTrue(text(MainActivity.temperatureView), text(MainActivity.temperatureView).endsWith(" \u2103"));
        // The tolerances cover the spread of each estimate: 24 ± 3 °C, humidity 41.2 ± 10 %,
        // pressure 1004 ± 10 hPa.
        assertEquals(24, number(MainActivity.temperatureView), 3.01);
        assertEquals(41.2, number(MainActivity.humidityView), 10.01);
        assertTrue(text(MainActivity.pressureView).endsWith(" hPa"));
        assertEquals(1004, number(MainActivity.pressureView), 10.01);
        assertTrue(text(MainActivity.heightView).endsWith(" m"));
        // Light gets no estimate, and neither accuracy icon shows without a sensor.
        assertEquals("not found", text(MainActivity.lightView));
        assertFalse(MainActivity.temperatureAccuracyImage.isShown());
        assertFalse(activity.lightAccuracyImage.isShown());
    }

    @Test
    public void sensorsShowLiveReadings() {
        Sensor temperature = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Sensor humidity = addSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
        start();
        send(temperature, 21.5f);
        send(humidity, 55.25f);
        send(light, 3.5f);
        send(pressure, 1000f);
        assertEquals("21.50 °C", text(MainActivity.temperatureView));
        assertEquals("55.25 %", text(MainActivity.humidityView));
        assertEquals("3.50 lux", text(MainActivity.lightView));
        assertEquals("1000.00 hPa", text(MainActivity.pressureView));
        // The altitude follows from the pressure event alone: 1000 hPa against the default
        // reference of 1013 hPa gives 108.82 m.
        assertEquals("108.82 m", text(MainActivity.heightView));
        // A second event replaces the text, and a negative value keeps its sign.
        send(temperature, -3f);
        assertEquals("-3.00 °C", text(MainActivity.temperatureView));
    }

    @Test
    public void accuracyIconsFollowTheDelays() {
        Sensor temperature = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
        start();
        send(temperature, 20f);
        // With the delays at their normal values, the first event leaves the icon empty.
        assertNull(MainActivity.temperatureAccuracyImage.getDrawable());
        try {
            // initialDelay and maxDelay are static, so the finally block puts back 30 and 60;
            // otherwise every later test would run with the lowered thresholds.
            MainActivity.initialDelay = -1;
            // Past initialDelay only: both the temperature icon and the icon of the shared
            // pressure and altitude listener turn medium.
            send(temperature, 20f);
            send(pressure, 1000f);
            assertEquals(R.drawable.accuracy_medium_vectorized, imageOf(MainActivity.temperatureAccuracyImage));
            assertEquals(R.drawable.accuracy_medium_vectorized, imageOf(MainActivity.heightAccuracyImage));
            // Past maxDelay too, the icon rises to high.
            MainActivity.maxDelay = -1;
            send(temperature, 20f);
            assertEquals(R.drawable.accuracy_high_vectorized, imageOf(MainActivity.temperatureAccuracyImage));
        } finally {
            MainActivity.initialDelay = 30;
            MainActivity.maxDelay = 60;
        }
    }

    @Test
    public void tappingAReadingPausesAndResumesItsSensor() {
        addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        addSensor(Sensor.TYPE_PRESSURE);
        MainActivity activity = start();
        // One listener for temperature and one shared by pressure and altitude.
        assertEquals(2, sensors.getListeners().size());

        // A tap unregisters the listener and swaps in the pause icon; a second tap registers it
        // again and restores the icon.
        MainActivity.temperatureView.performClick();
        assertEquals(R.drawable.temperature_pause, imageOf(activity.temperatureImage));
        assertFalse(sensors.getListeners().stream().anyMatch(l -> l instanceof TemperatureListener));
        MainActivity.temperatureView.performClick();
        assertEquals(R.drawable.temperature, imageOf(activity.temperatureImage));
        assertTrue(sensors.getListeners().stream().anyMatch(l -> l instanceof TemperatureListener));

        // pressure and altitude share one listener
        MainActivity.heightView.performClick();
        // Tapping the altitude pauses both icons, and tapping the pressure view afterwards resumes
        // both, since the two views toggle the same listener.
        assertEquals(R.drawable.pressure_pause, imageOf(activity.pressureImage));
        assertEquals(R.drawable.altimeter_pause, imageOf(activity.altitudeImage));
        assertFalse(sensors.getListeners().stream().anyMatch(l -> l instanceof PressureAltitudeListener));
        MainActivity.pressureView.performClick();
        assertEquals(R.drawable.altimeter, imageOf(activity.altitudeImage));
        assertTrue(sensors.getListeners().stream().anyMatch(l -> l instanceof PressureAltitudeListener));
    }

    @Test
    public void settingsOpenFromTheButtonAndTheMenuAndEditWhatTheAppReads() {
        MainActivity activity = start();
        activity.findViewById(R.id.settingsButton).performClick();
        // The settings button and the settings menu item both start SettingsActivity; the menu's
        // intent is then used to build it.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The unit list starts at its default hpa, and a change made through it lands at once in
        // the default preferences MainActivity reads.
        ListPreference unit = (ListPreference) fragment.findPreference("tipoPressione");
        assertEquals("hpa", unit.getValue());
        unit.setValue("psi");
        assertEquals("psi", prefs.getString("tipoPressione", "hpa"));
        // Each of these keys must have a preference on the screen; the key is the failure message.
        for (String key : new String[]{"notificationOn", "tipoNotifiche", "theme", "imperialSystemTemp", "imperialSystemHeight",
                "altimeterZero", "text_dimens", "originalFontStyle", "hideSettings", "showMessage"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
    }

    @Test
    public void settingsApplyOnStartAndResume() {
        // a size that is no number falls back to 28, drawn 4 larger in the app's font
        prefs.edit().putString("text_dimens", "x").putString("theme", "light").commit();
        MainActivity activity = start();
        assertEquals(32, MainActivity.temperatureView.getTextSize(), 0.01);
        // The app's own font replaces the default typeface, and the light theme sets
        // MODE_NIGHT_NO.
        assertNotEquals(Typeface.DEFAULT, MainActivity.temperatureView.getTypeface());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        prefs.edit().putBoolean("hideSettings", true).putString("text_dimens", "20")
                .putBoolean("originalFontStyle", true).commit();
        // Preferences changed while running take effect on resume: the settings button hides, and
        // with the original font the size is exactly 20, without the 4 added for the app's font.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.settingsButton).isShown());
        assertEquals(20, MainActivity.temperatureView.getTextSize(), 0.01);
        assertEquals(Typeface.DEFAULT, MainActivity.temperatureView.getTypeface());
    }

    @Test
    @Config(qualifiers = "night")
    public void darkThemeSetsTheNightMode() {
        // Runs with the night resource qualifier; the dark theme must set MODE_NIGHT_YES as the
        // default night mode.
        prefs.edit().putString("theme", "dark").commit();
        start();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void leavingPostsTheChosenReadingAsANotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Type 2 selects humidity; the notification is posted when the activity stops.
        prefs.edit().putBoolean("notificationOn", true).putString("tipoNotifiche", "2").commit();
        start();
        controller.pause().stop();
        // Posted under id 0, titled with the humidity view's text, with a Last update clock time
        // and the ongoing flag.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(text(MainActivity.humidityView), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).matches("Last update: \\d\\d:\\d\\d:\\d\\d"));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // With notifications off, the next stop leaves none, including the one posted before.
        prefs.edit().putBoolean("notificationOn", false).commit();
        start();
        controller.pause().stop();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationTypeRules() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // a stored type longer than three characters is reset to temperature
        prefs.edit().putBoolean("notificationOn", true).putString("tipoNotifiche", "12345").commit();
        start();
        controller.pause().stop();
        // The too-long value is written back as 1, and the title is the temperature view's text.
        assertEquals("1", prefs.getString("tipoNotifiche", null));
        assertEquals(text(MainActivity.temperatureView), shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        // types 3 and 4: pressure and altitude; any other number posts nothing
        prefs.edit().putString("tipoNotifiche", "4").commit();
        start();
        controller.pause().stop();
        assertEquals(text(MainActivity.heightView), shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        // Cleared so that the check below sees only what the run with type 7 posts.
        manager.cancelAll();
        prefs.edit().putString("tipoNotifiche", "7").commit();
        start();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void shareSendsEveryReadingWithItsHeader() {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser whose EXTRA_INTENT is a plain-text ACTION_SEND.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String message = send.getStringExtra(Intent.EXTRA_TEXT);
        // Each line is a header, the view's current text and a newline.
        assertTrue(message, message.contains("Temperature: " + text(MainActivity.temperatureView) + "\n"));
        assertTrue(message.contains("Humidity: " + text(MainActivity.humidityView) + "\n"));
        assertTrue(message.contains("Pressure: " + text(MainActivity.pressureView) + "\n"));
        assertTrue(message.contains("Altitude: " + text(MainActivity.heightView) + "\n"));
        // the light line only with a light sensor
        assertFalse(message.contains("Light:"));
    }

    @Test
    public void reportingATranslationErrorOpensAnEmailChooser() {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.reportTranslationError));
        // The report goes through a chooser too; its inner intent carries the fixed subject.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("#GalaxySensorsTranslation", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent, as on a device without a mail app; the activity must answer with a
        // toast instead of crashing.
        shadowOf(app).checkActivities(true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.reportTranslationError));
        assertEquals("There is no email client installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartMessageYesHidesItForNowAndNoForGood() {
        // messageShown is static and lasts between starts in one process; resetting it makes the
        // next start show the first-start message.
        ReflectionHelpers.setStaticField(MainActivity.class, "messageShown", false);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes keeps showMessage true, yet the next start in the same process shows nothing,
        // because messageShown is now set.
        assertTrue(prefs.getBoolean("showMessage", true));
        start();
        // getLatestAlertDialog returns the earlier, dismissed dialog, so not showing means no new
        // one appeared.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ReflectionHelpers.setStaticField(MainActivity.class, "messageShown", false);
        start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No stores showMessage false, so even with messageShown reset the message stays hidden.
        assertFalse(prefs.getBoolean("showMessage", true));
        ReflectionHelpers.setStaticField(MainActivity.class, "messageShown", false);
        start();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void versionShowsTheManifestVersionName() {
        MainActivity activity = start();
        // The text comes from the manifest's version name.
        assertEquals("v1.0", text(activity.findViewById(R.id.version)));
    }

    @Test
    public void adBannerIsLoadedWithAListener() {
        AdView banner = start().findViewById(R.id.adView);
        // The banner starts loading at start-up and has a listener set for its ad events.
        assertTrue(banner.isLoading());
        assertNotNull(banner.getAdListener());
    }

    @Test
    public void unitRules() {
        Sensor temperature = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
        prefs.edit().putBoolean("imperialSystemTemp", true).putBoolean("imperialSystemHeight", true).commit();
        start();
        send(temperature, 25f);
        // 25 °C × 1.8 + 32 = 77 °F.
        assertEquals("77.00 °F", text(MainActivity.temperatureView));
        send(pressure, 1000f);
        // The same 108.82 m for 1000 hPa, in feet.
        assertEquals("357.03 ft", text(MainActivity.heightView));

        // 1013.25 hPa is standard sea-level pressure: 760 mmHg, 29.92 inHg, 14.70 psi. The unit is
        // matched regardless of case, so PSI works, and an unknown unit such as bar falls back to
        // hPa.
        String[][] units = {{"mmhg", "760.00 mmHg"}, {"inhg", "29.92 inHg"}, {"PSI", "14.70 psi"}, {"bar", "1013.25 hPa"}};
        for (String[] unit : units) {
            prefs.edit().putString("tipoPressione", unit[0]).commit();
            send(pressure, 1013.25f);
            assertEquals(unit[1], text(MainActivity.pressureView));
        }
        // a reference that is no whole number falls back to 1013 hPa
        prefs.edit().putBoolean("imperialSystemHeight", false).putString("altimeterZero", "abc").commit();
        send(pressure, 1000f);
        assertEquals("108.82 m", text(MainActivity.heightView));
        prefs.edit().putString("altimeterZero", "1000").commit();
        send(pressure, 1000f);
        // With the reference at 1000 hPa, a reading of 1000 hPa gives altitude 0.
        assertEquals("0.00 m", text(MainActivity.heightView));
    }

    @Test
    public void batteryEstimateRules() {
        prefs.edit().putBoolean("imperialSystemTemp", true).putBoolean("imperialSystemHeight", true)
                .putString("tipoPressione", "mmhg").putString("altimeterZero", "abc").commit();
        start();
        assertTrue(text(MainActivity.temperatureView).endsWith(" \u2109"));
        // The Fahrenheit form of the 24 ± 3 °C estimate: 24 × 1.8 + 32 = 75.2, and 3 × 1.8 = 5.4.
        assertEquals(75.2, number(MainActivity.temperatureView), 5.41);
        assertTrue(text(MainActivity.pressureView).endsWith(" mmHg"));
        // The estimates follow the same unit preferences as live readings, and a non-numeric
        // altitude reference does not stop the height from showing.
        assertTrue(text(MainActivity.heightView).endsWith(" ft"));
        // an unknown unit leaves the pressure empty
        prefs.edit().putString("tipoPressione", "bar").commit();
        start();
        // Unlike a live reading, which falls back to hPa, the estimate shows nothing for an
        // unknown unit.
        assertEquals("", text(MainActivity.pressureView));
    }

    @Test
    public void pausingAsksTheKotlinWidgetsToUpdate() {
        // A placed pressure widget, so that the update broadcast has an id to carry.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PressureBetaKotlin.class, R.layout.pressure_beta_kotlin);
        start();
        controller.pause();
        // Pausing sends ACTION_APPWIDGET_UPDATE addressed to the widget provider by component,
        // carrying the placed widget's id.
        Intent update = shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(PressureBetaKotlin.class.getName())).findFirst().get();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertArrayEquals(new int[]{widget}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // The temperature widget also receives a broadcast, though none of it is placed.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(TemperatureBetaKotlin.class.getName())));
    }
}
