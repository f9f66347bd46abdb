/*
 * Drives a screen of temperature, humidity, light, pressure and altitude readings, and keeps an
 * ongoing notification and two home-screen widget providers in step with it. onCreate binds the
 * views, builds one listener per sensor and wires tap handlers that pause or resume each sensor.
 * onResume registers the listeners and a battery-change receiver; onPause, onStop and onDestroy
 * unregister them, and four listening flags record which registrations are live. When the device
 * lacks a temperature, humidity or pressure sensor, the battery receiver fills those views with
 * simulated values computed from the battery temperature and the clock. Theme, units, font, text
 * size and notification choices are read from the default shared preferences each time they are
 * applied.
 */
package it.nordavan.galaxysensors;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dialog.AppStore;
import dialog.DialogOptions;
import dialog.StoreDialogs;

import it.nordavan.galaxysensors.kotlinWidget.TemperatureBetaKotlin;

import app.sensors.listeners.HumidityListener;
import app.sensors.listeners.LightListener;
import app.sensors.listeners.PressureAltitudeListener;
import app.sensors.listeners.TemperatureListener;

import app.widget.pressure.PressureBetaKotlin;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Static, so these references are reachable without this instance; each onCreate reassigns
     * them to the views of the newest activity, and updateNotification and the battery receiver
     * read and write through them.
     */
    public static TextView temperatureView, humidityView, pressureView, lightView, heightView;
    public static ImageView temperatureAccuracyImage, humidityAccuracyImage, pressureAccuracyImage, heightAccuracyImage;
    /**
     * Sensor icons that are swapped between a normal and a paused drawable as listening starts and
     * stops.
     */
    public ImageView lightAccuracyImage, temperatureImage, humidityImage;
    public ImageView lightImage, altitudeImage, pressureImage;
    public static int maxDelay = 60;
    public static int initialDelay = 30;
    /**
     * A new receiver is created on every onResume and stored here. Only the newest one is held,
     * and it is the one that onPause, onStop and onDestroy try to unregister.
     */
    private BroadcastReceiver batteryReceiver;
    private Typeface customTypeface;
    private TextView temperatureLabel, humidityLabel, pressureLabel, lightLabel, heightLabel, versionView;
    private FloatingActionButton settingsButton;
    /**
     * Null when the sensor service or the sensor is missing; the battery receiver checks the
     * temperature, humidity and pressure fields to decide which views get simulated values.
     */
    private Sensor temperatureSensor, humiditySensor, lightSensor, pressureSensor;
    private SensorManager sensorManager;
    private TemperatureListener temperatureListener;
    private HumidityListener humidityListener;
    private LightListener lightListener;
    private PressureAltitudeListener pressureListener;
    /**
     * True exactly while the matching listener is registered; every register and unregister call
     * in this class updates its flag, so lifecycle callbacks unregister only live listeners and
     * onResume skips ones still running.
     */
    private boolean temperatureListening, humidityListening, lightListening, pressureListening;
    /**
     * Static, so once the user answers the startup dialog it stays hidden for the rest of the
     * process, even when the activity is recreated; dismissing it without a button leaves it
     * false, and it returns on the next onCreate.
     */
    private static boolean messageShown;
    private SharedPreferences preferences;

    /**
     * Appends h, m and s to the localized prefix and pads any value below 10 with a leading zero;
     * for example 9, 5 and 30 give the prefix followed by 09:05:30. The values come from Calendar
     * fields, so they are never negative.
     */
    private String formatUpdateTime(int h, int m , int s){
        String ret = getResources().getString(R.string.ultimo_aggiornamento);

        if(h < 10){
            ret += "0" + h;
        }else{
            ret += h;
        }

        if(m < 10){
            ret += ":0" + m;
        } else {
            ret += ":" + m;
        }

        if(s < 10)
            ret += ":0" + s;
        else
            ret += ":" + s;

        return ret;
    }

    /**
     * When notificationOn is set, mirrors one reading into the ongoing notification, chosen by
     * tipoNotifiche; otherwise it cancels id 0, the same id sendNotification posts with. The title
     * is the text currently shown in the chosen view, and the body is the local time of the call.
     */
    private void updateNotification() {
        Calendar calendar = new GregorianCalendar();
        // create the notification icon
        if (preferences.getBoolean("notificationOn", false)) {
            // A stored value longer than three characters is rewritten to 1, so it falls back to
            // the temperature notification instead of reaching parseInt.
            if (preferences.getString("tipoNotifiche", "1").length() > 3) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("tipoNotifiche", "1");
                editor.apply();
            }
            // Values 1 to 4 select temperature, humidity, pressure and altitude; any other number
            // posts nothing and leaves an earlier notification as it was.
            switch (Integer.parseInt(preferences.getString("tipoNotifiche", "1"))) {
                case 1:
                    sendNotification(temperatureView.getText() + "", formatUpdateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)), R.drawable.temperature);
                    break;
                case 2:
                    sendNotification(humidityView.getText() + "", formatUpdateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)), R.drawable.humidity);
                    break;
                case 3:
                    sendNotification(pressureView.getText() + "", formatUpdateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)), R.drawable.pressure);
                    break;
                case 4:
                    sendNotification(heightView.getText() + "", formatUpdateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)), R.drawable.altimeter);
                    break;
            }
        } else {
            // The service lookup can yield null, in which case the cancel is skipped.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(0);
            }
        }
    }

    // creo il canale di default per l'app
    private void createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = "test channel";
            String description = "test channel notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id Test must match the channel id passed to NotificationCompat.Builder in
            // sendNotification; on API 26 and later a notification for an unregistered channel is
            // not shown.
            NotificationChannel channel = new NotificationChannel("Test", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // check for null
            if(notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Posts or replaces the notification with id 0; because the id is fixed, each call overwrites
     * the previous one instead of adding another. Tapping it opens MainActivity, and setOngoing
     * with setAutoCancel false keeps it in place until updateNotification cancels it.
     */
    public void sendNotification(String Title, String Text, int Icon) {

        // Create the pending intent, which will be fired when the notification is pressed
        Intent intent = new Intent(this, MainActivity.class);
        int flags = 0;
        // From Android 12 a PendingIntent must state its mutability explicitly, so FLAG_MUTABLE is
        // set there; earlier versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 with the same Intent and flags gives an equal PendingIntent on every
        // call.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);

        // create the notification channel (if required)
        createNotificationChannel();

        // create the notification builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Test")
                .setSmallIcon(Icon)
                .setContentTitle(Title)
                .setContentText(Text)
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // issue the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // inizializzo il widget delle recensioni
        StoreDialogs.show(this,
                new DialogOptions(3, 5, DialogOptions.Combiner.AND),
                AppStore.GOOGLE );

        // Disabilito la serie di dialog
        StoreDialogs.getInstance(this).setEnabled(false);

        // Initialization runs asynchronously and its completion callback is empty, so the banner
        // request below does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // set test devices ids
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("48BBDA984A60556DF92E71848026708C");
        testDeviceIds.add("D894DAD93BB3E2B543D5FD42540B0205");
        testDeviceIds.add("B1E4B9A516DA8B3DFCF04E7C6ABF607F");
        testDeviceIds.add("3708DFD94B54B9A3C0BF1F1DD17543CD");
        testDeviceIds.add("8F38E5F7B620E0F12BE04DCFF75E1A3C");

        // Ad requests from the listed device ids are served as test ads; the configuration is set
        // before loadAd, so the banner request already uses it.
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // The banner is optional in the layout, so both loading and the listener are guarded
        // against a null AdView; every listener callback is empty.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // se il banner esiste nel main layout, viene caricato da remoto
        if (mAdView != null) mAdView.loadAd(adRequest);
        if (mAdView != null) {
            mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                }

                @Override
                public void onAdOpened(){
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                @Override
                public void onAdImpression(){
                    // Code to be executed when an impression is recorded
                    // for an ad.
                }

                @Override
                public void onAdClicked(){
                    // Code to be executed when the user clicks on an ad.
                }

                @Override
                public void onAdClosed(){
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }
            });
        }


        // Preferences must be read before the theme, the listeners and applyTextStyle, all of
        // which depend on them. A theme value outside dark, light and default matches no case and
        // leaves the night mode unchanged.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

		//imposto il giusto tema
        switch (preferences.getString("theme", "default")) {
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "default":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }

        // One listener object per sensor is built here and reused for every register and
        // unregister call, so unregisterListener removes the same instance that was registered.
        temperatureListener = new TemperatureListener(preferences);
        humidityListener = new HumidityListener(preferences);
        lightListener = new LightListener();
        pressureListener = new PressureAltitudeListener(preferences);

		// Loaded once per activity and applied by applyTextStyle unless originalFontStyle is set.
		customTypeface = Typeface.createFromAsset(getAssets(), "fonts/sbustance.ttf");

		temperatureView = findViewById(R.id.temp);
        humidityView = findViewById(R.id.humidity);
        lightView = findViewById(R.id.light);
        pressureView = findViewById(R.id.pressure);
        heightView = findViewById(R.id.height);

        temperatureAccuracyImage = findViewById(R.id.tempimageaccuracy);
        humidityAccuracyImage = findViewById(R.id.humidityimageaccuracy);
        lightAccuracyImage = findViewById(R.id.lightimageaccuracy);
        pressureAccuracyImage = findViewById(R.id.pressureimageaccuracy);
        heightAccuracyImage = findViewById(R.id.heightimageaccuracy);

        temperatureImage = findViewById(R.id.img_temperature);
        humidityImage = findViewById(R.id.img_humidity);
        lightImage = findViewById(R.id.img_light);
        pressureImage = findViewById(R.id.img_pressure);
        altitudeImage = findViewById(R.id.img_altitude);

        temperatureLabel = findViewById(R.id.templabel);
        humidityLabel = findViewById(R.id.humiditylabel);
        lightLabel = findViewById(R.id.lightlabel);
        pressureLabel = findViewById(R.id.pressurelabel);
        heightLabel = findViewById(R.id.heightlabel);

        versionView = findViewById(R.id.version);
        // If the package lookup fails, the exception is printed and the version view keeps its
        // layout text.
        try {
            //getting app version
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionView.setText("v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Must run after preferences and every view it styles are assigned; onResume calls it
        // again so changed settings take effect.
        applyTextStyle();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Each sensor field stays null when the service or that sensor is missing.
		temperatureSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) : null;
        humiditySensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) : null;
        lightSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
        pressureSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) : null;

        // Tap handlers are attached only for sensors the device has, so the views of missing
        // sensors ignore taps.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
            temperatureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap toggles registration. A running listener is unregistered and the icon
                    // switches to its paused drawable; a stopped one is registered at normal delay
                    // and the normal icon returns. The flag changes in both branches, so onPause
                    // and onResume see the true state.
                    if (temperatureListening) {
                        temperatureImage.setImageResource(R.drawable.temperature_pause);
                        sensorManager.unregisterListener(temperatureListener);
                        temperatureListening = false;
                    } else {
                        temperatureImage.setImageResource(R.drawable.temperature);
                        sensorManager.registerListener(temperatureListener, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        temperatureListening = true;
                    }
                    // setImageResource installs a fresh drawable, so the tint must be reapplied
                    // after each swap; MULTIPLY with the default white leaves the icon's colors
                    // unchanged.
                    temperatureImage.getDrawable().setColorFilter(preferences.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
                }
            });
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null) {
            humidityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (humidityListening) {
                        humidityImage.setImageResource(R.drawable.humidity_pause);
                        sensorManager.unregisterListener(humidityListener);
                        humidityListening = false;
                    } else {
                        humidityImage.setImageResource(R.drawable.humidity);
                        sensorManager.registerListener(humidityListener, humiditySensor, SensorManager.SENSOR_DELAY_NORMAL);
                        humidityListening = true;
                    }
                    humidityImage.getDrawable().setColorFilter(preferences.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
                }
            });
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
            lightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (lightListening) {
                        lightImage.setImageResource(R.drawable.light_pause);
                        sensorManager.unregisterListener(lightListener);
                        lightListening = false;
                    } else {
                        lightImage.setImageResource(R.drawable.light);
                        sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        lightListening = true;
                    }
                    lightImage.getDrawable().setColorFilter(preferences.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
                }
            });
        }
        // Pressure and altitude come from one listener, so pressureView and heightView share one
        // flag and both icons change together.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            pressureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pressureListening) {
                        pressureImage.setImageResource(R.drawable.pressure_pause);
                        altitudeImage.setImageResource(R.drawable.altimeter_pause);
                        sensorManager.unregisterListener(pressureListener);
                        pressureListening = false;
                    } else {
                        pressureImage.setImageResource(R.drawable.pressure);
                        altitudeImage.setImageResource(R.drawable.altimeter);
                        sensorManager.registerListener(pressureListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        pressureListening = true;
                    }
                    pressureImage.getDrawable().setColorFilter(preferences.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
                    altitudeImage.getDrawable().setColorFilter(preferences.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
                }
            });
            // Same toggle as the pressure view, so tapping either view pauses or resumes both
            // readings.
            heightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pressureListening) {
                        pressureImage.setImageResource(R.drawable.pressure_pause);
                        altitudeImage.setImageResource(R.drawable.altimeter_pause);
                        sensorManager.unregisterListener(pressureListener);
                        pressureListening = false;
                    } else {
                        pressureImage.setImageResource(R.drawable.pressure);
                        altitudeImage.setImageResource(R.drawable.altimeter);
                        sensorManager.registerListener(pressureListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        pressureListening = true;
                    }
                    pressureImage.getDrawable().setColorFilter(preferences.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
                    altitudeImage.getDrawable().setColorFilter(preferences.getInt("TextColor", Color.WHITE), PorterDuff.Mode.MULTIPLY);
                }
            });
        }

        // Shows the startup notice while showMessage is true and the notice has not been answered
        // in this process.
        if (preferences.getBoolean("showMessage", true) && messageShown == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.leggere_attentamente));
            builder.setMessage(getString(R.string.messaggio_iniziale));
            builder.setIcon(R.mipmap.ic_launcher_round);
            builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Yes hides the notice only until the process ends; No also stores showMessage
                    // as false, so later launches skip it.
                    messageShown = true;
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("showMessage", false);
                    editor.apply();
                    dialog.cancel();
                    messageShown = true;
                }
            });

            builder.show();
        }

        settingsButton = findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openSettings();
            }
        });
        // mutate gives this button its own drawable state, so the tint does not spread to other
        // users of the same drawable resource.
        settingsButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setElevation exists from API 21 and takes pixels, so 4 is a raw pixel value, not dp.
            settingsButton.setElevation(4);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        // Each menu icon that exists is mutated and tinted like the settings button; items without
        // an icon are skipped.
        int menuItemCount = menu.size();
        Drawable currentMenuItemImg;
        MenuItem currentMenuItem;
        for (int c = 0; c < menuItemCount; c++) {
            currentMenuItem = menu.getItem(c);
            currentMenuItemImg = currentMenuItem.getIcon();
            if (currentMenuItemImg != null) {
                currentMenuItemImg.mutate();
                currentMenuItemImg.setColorFilter(getResources()
                        .getColor(R.color.textColor), PorterDuff.Mode.SRC_ATOP);
            }
        }

        return true;
    }

	@Override
    public void onDestroy() {
        // Unregisters only the listeners whose flag shows them as live; once onPause and onStop
        // have run, every check fails and nothing is unregistered twice.
        if (temperatureListening) {
            sensorManager.unregisterListener(temperatureListener);
            temperatureListening = false;
        }
        if (humidityListening) {
            sensorManager.unregisterListener(humidityListener);
            humidityListening = false;
        }
        if (lightListening) {
            sensorManager.unregisterListener(lightListener);
            lightListening = false;
        }
        if (pressureListening) {
            sensorManager.unregisterListener(pressureListener);
            pressureListening = false;
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is the case once onPause or onStop has removed it, so the exception is ignored.
        try {
            unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {}
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each handled item returns true to consume the event; other ids go to the superclass.
            case R.id.settings:
                openSettings();
                return true;
            case R.id.share:
                shareReadings();
                return true;
            case R.id.reportTranslationError:
                sendTranslationReport();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Widget providers are asked to update each time the screen leaves the foreground.
        requestWidgetUpdate();   // updates app widgets
        // All four listeners and the battery receiver stop whenever the activity leaves the
        // foreground, and onResume restores them.
        if (temperatureListening) {
            sensorManager.unregisterListener(temperatureListener);
            temperatureListening = false;
        }
        if (humidityListening) {
            sensorManager.unregisterListener(humidityListener);
            humidityListening = false;
        }
        if (lightListening) {
            sensorManager.unregisterListener(lightListener);
            lightListening = false;
        }
        if (pressureListening) {
            sensorManager.unregisterListener(pressureListener);
            pressureListening = false;
        }
        try {
            unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {}
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Style, settings-button visibility and the notification are refreshed first, so settings
        // changed in SettingsActivity apply as soon as the user returns.
        super.onResume();
        applyTextStyle();

        updateSettingsButtonVisibility();
		updateNotification();

		// Registration only happens when the sensor exists and is not already registered. A sensor
		// paused by a tap is registered again too, so its icon is set back.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null && !temperatureListening) {// Success! There's a temperature sensor.
			sensorManager.registerListener(temperatureListener, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
			temperatureListening = true;
			temperatureImage.setImageResource(R.drawable.temperature);
		} else {
            // When the sensor is missing, the not-found text is shown; for temperature, humidity
            // and pressure, the battery receiver registered below then replaces it with simulated
            // values because their sensor fields are null.
            temperatureView.setText(getString(R.string.not_found));
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null && !humidityListening) {// Success! There's a humidity sensor.
            sensorManager.registerListener(humidityListener, humiditySensor, SensorManager.SENSOR_DELAY_NORMAL);
            humidityListening = true;
            humidityImage.setImageResource(R.drawable.humidity);
        } else {
            humidityView.setText(getString(R.string.not_found));
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null && !lightListening) {// Success! There's a light sensor.
            sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            lightListening = true;
            lightImage.setImageResource(R.drawable.light);
        } else {
            lightView.setText(getString(R.string.not_found));
            // Light has no simulated value, so its accuracy icon is hidden and the not-found text
            // stays.
            lightAccuracyImage.setVisibility(View.GONE);
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null && !pressureListening) {// Success! There's a pressure sensor.
            sensorManager.registerListener(pressureListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            pressureListening = true;
            pressureImage.setImageResource(R.drawable.pressure);
            altitudeImage.setImageResource(R.drawable.altimeter);
        } else {
			pressureView.setText(getString(R.string.not_found));
            heightView.setText(getString(R.string.not_found));
        }

		// register our receiver for the ACTION_BATTERY_CHANGED action
        //Metodo utilizzato per registrare un particolare intent, in questo caso ACTION_BATTERY_CHANGED
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Every simulated value has exactly one decimal place and is formatted in the
                // default locale, so 29 prints as 29.0 or 29,0.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(1);
				nf.setMaximumFractionDigits(1);
                String text;

                GregorianCalendar c = new GregorianCalendar();

                // The battery temperature extra is in tenths of a degree Celsius; a missing extra
                // reads as 0.
                int temp = intent.getIntExtra("temperature", 0); // int

                //se il sensore di temperatura non è presente, faccio un render carino
                if (temperatureSensor == null) {
                    float temperature;
                    temperatureAccuracyImage.setVisibility(View.GONE);
                    // The estimate is the battery temperature minus 6 °C, minus a wave of up to ±3
                    // °C driven by the second within the hour. For example, 350 at minute 0,
                    // second 0 gives 35.0 - 6.0 - 0 = 29.0.
                    temperature = (float) (temp / 10f - 6.0 - (Math.sin((c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) / 300.0) * 3));
					// imperialSystemTemp converts with °F = °C × 1.8 + 32, so 29.0 becomes 84.2.
					text = preferences.getBoolean("imperialSystemTemp", false) ? nf.format((temperature) * 1.8f + 32) + " " + "\u2109" : nf.format(temperature) + " " + "\u2103";
					temperatureView.setText(text);
                }
                if (humiditySensor == null) {
                    humidityAccuracyImage.setVisibility(View.GONE);
                    // Simulated humidity swings between 31.2 and 51.2 % around 41.2, driven by the
                    // same seconds-within-the-hour counter with a different divisor; at minute 0,
                    // second 0 it reads 41.2 %.
                    humidityView.setText(nf.format((float) (Math.sin((c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) / 235.5125) * 10) + 41.2f) + " " + "%");
                }
                if (pressureSensor == null) {
                    pressureAccuracyImage.setVisibility(View.GONE);
                    heightAccuracyImage.setVisibility(View.GONE);
                    // The simulated pressure stays between 994 and 1014 around 1004, on a cycle of
                    // 2π × 900 ≈ 5655 s, in hPa, and is converted to the unit "tipoPressione" names;
                    // an unknown unit leaves the view empty.
                    float pressure = (float) (Math.sin((c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) / 900.0) * 10) + 1004f;
                    // toLowerCase lets stored values such as HPA or mmHg match the lowercase
                    // cases.
                    switch (preferences.getString("tipoPressione", "hpa").toLowerCase()) {
                        case "hpa":
                            text = nf.format(pressure) + " hPa";
                            break;
                        case "mmhg":
                            // The factors convert hPa to the target unit: 1004 hPa shows as about
                            // 753.1 mmHg, 14.6 psi or 29.6 inHg.
                            text = nf.format(pressure * 0.750061561303) + " mmHg";
                            break;
                        case "psi":
                            text = nf.format(pressure * 0.014503773773) + " psi";
                            break;
                        case "inhg":
                            text = nf.format(pressure / 33.8638866667) + " inHg";
                            break;
                        default:
                            text = "";
                            break;
                    }
                    pressureView.setText(text);
                    int altimeterZero;
                    // altimeterZero is a string preference in hPa; a non-numeric value falls back
                    // to 1013, and because it is parsed as an integer, a decimal such as 1013.25
                    // falls back too.
                    try {
                        altimeterZero = Integer.parseInt(preferences.getString("altimeterZero", "1013"));
                    } catch (NumberFormatException e) {
                        altimeterZero = 1013;
                    }
                    if (preferences.getBoolean("imperialSystemHeight", false)) {
                        // SensorManager.getAltitude compares the pressure with the reference: 1004
                        // against 1013 hPa gives about 75 m, or about 247 ft after multiplying by
                        // 3.2808. Math.abs makes pressures above the reference also show a
                        // positive height.
                        heightView.setText(nf.format(Math.abs(SensorManager.getAltitude(altimeterZero, pressure) * (3.2808))) + " ft");
                    } else {
                        heightView.setText(nf.format(Math.abs(SensorManager.getAltitude(altimeterZero, pressure))) + " m");
                    }
                }
            }
        };
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after registering and again on each change.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onStop() {
        // Repeats the pause cleanup; after onPause the flags are already false, so these checks
        // normally do nothing.
        if (temperatureListening) {
            sensorManager.unregisterListener(temperatureListener);
            temperatureListening = false;
        }
        if (humidityListening) {
            sensorManager.unregisterListener(humidityListener);
            humidityListening = false;
        }
        if (lightListening) {
            sensorManager.unregisterListener(lightListener);
            lightListening = false;
        }
        if (pressureListening) {
            sensorManager.unregisterListener(pressureListener);
            pressureListening = false;
        }
        try {
            unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {}
        super.onStop();
		// Runs after super.onStop, so the ongoing notification takes the text last shown, or is
		// cancelled if notifications were switched off.
		updateNotification();
    }

    protected void sendTranslationReport() {
        String email = "developer@mail.example";
        // Splitting on ';' lets the string hold several recipients; a single address yields a
        // one-element array, the form EXTRA_EMAIL expects.
        String[] emailArray = email.split(";");// allowing multiple receipent

        Intent emailIntent = new Intent(Intent.ACTION_SEND);    //android.content.ActivityNotFoundException: No Activity found to handle Intent { act=android.intent.action.SEND }
        // The mailto data with the message/rfc822 type aims the intent at email apps; the chooser
        // lists those that accept it.
        emailIntent.setDataAndType(Uri.parse("mailto:"), "message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailArray);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "#GalaxySensorsTranslation");
        // The body is a template for the user to fill in, followed by the default locale's display
        // name and language code, so the report carries the language in use.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "hi, i found an error inside your app translation, the string \n\" OLD_TRANSLATION \" should be \n\" NEW_TRANSLATION \" \n" +
                "Extra Info: \n" +
                Locale.getDefault().getDisplayName() + "\n " +
                Locale.getDefault().getLanguage());

        try {
            // When no app can handle the intent, startActivity throws ActivityNotFoundException,
            // which is turned into a short toast.
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to each of the two widget providers,
     * carrying all of that provider's widget ids so every placed widget is asked to update; with
     * no widgets placed, the id array is empty.
     */
    public void requestWidgetUpdate() {
        System.out.println("update richiesto dei widget");
        // update widgets
        Intent intent = new Intent(this, TemperatureBetaKotlin.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds( new ComponentName(getApplication(), TemperatureBetaKotlin.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // update widgets
        Intent pressureIntent = new Intent(this, PressureBetaKotlin.class);
        pressureIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] pressureIds = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds( new ComponentName(getApplication(), PressureBetaKotlin.class));
        pressureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, pressureIds);
        sendBroadcast(pressureIntent);
    }

    /**
     * The null check covers a layout without the button; hideSettings hides it, otherwise it is
     * shown.
     */
    void updateSettingsButtonVisibility() {
        if (settingsButton != null) {
            if (preferences.getBoolean("hideSettings", false)) {
                settingsButton.hide();
            } else {
                settingsButton.show();
            }
        }
    }

    /**
     * text_dimens is stored as a string in sp; a value that is not an integer falls back to 28.
     */
    public void applyTextStyle() {
        int textDimens;
        try {
            textDimens = Integer.parseInt(preferences.getString("text_dimens", "28"));
        } catch (NumberFormatException e) {
            textDimens = 28;
        }
        // originalFontStyle selects the system default typeface at the stored size; otherwise the
        // custom font is used and the reading sizes grow by 4 sp, so 28 becomes 32. Labels and the
        // version change typeface only, never size.
        if (preferences.getBoolean("originalFontStyle", false)) {
            temperatureView.setTypeface(Typeface.DEFAULT);
            humidityView.setTypeface(Typeface.DEFAULT);
            lightView.setTypeface(Typeface.DEFAULT);
            pressureView.setTypeface(Typeface.DEFAULT);
            heightView.setTypeface(Typeface.DEFAULT);

            temperatureLabel.setTypeface(Typeface.DEFAULT);
            humidityLabel.setTypeface(Typeface.DEFAULT);
            lightLabel.setTypeface(Typeface.DEFAULT);
            pressureLabel.setTypeface(Typeface.DEFAULT);
            heightLabel.setTypeface(Typeface.DEFAULT);
            versionView.setTypeface(Typeface.DEFAULT);

            temperatureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDimens);
            humidityView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDimens);
            lightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDimens);
            pressureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDimens);
            heightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDimens);
        } else {
            temperatureView.setTypeface(customTypeface);
            humidityView.setTypeface(customTypeface);
            lightView.setTypeface(customTypeface);
            pressureView.setTypeface(customTypeface);
            heightView.setTypeface(customTypeface);

            temperatureLabel.setTypeface(customTypeface);
            humidityLabel.setTypeface(customTypeface);
            lightLabel.setTypeface(customTypeface);
            pressureLabel.setTypeface(customTypeface);
            heightLabel.setTypeface(customTypeface);
            versionView.setTypeface(customTypeface);

            temperatureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDimens + 4);
            humidityView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDimens + 4);
            lightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDimens + 4);
            pressureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDimens + 4);
            heightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDimens + 4);
        }
    }

    /**
     * Builds plain text from what each view currently shows, not from fresh sensor values, so
     * simulated and not-found texts are shared as displayed. Temperature, humidity, pressure and
     * altitude lines are added whether or not their sensors exist, while the light line appears
     * only when a light sensor is present.
     */
    public void shareReadings() {
        String message = "";
        if (sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
            message += "** Shared from #GalaxySensors **\n" + getResources().getString(R.string.header_temperature);
            message += " " + temperatureView.getText();
            message += "\n";
        } else {
            message += "** Shared from #GalaxySensors **\n" + getResources().getString(R.string.header_temperature);
        	message += " " + temperatureView.getText();
            message += "\n";
        }
		if (sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null) {
            message += getResources().getString(R.string.header_humidity);
            message += " " + humidityView.getText();
            message += "\n";
        } else {
            message += getResources().getString(R.string.header_humidity);
            message += " " + humidityView.getText();
            message += "\n";
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
            message += getResources().getString(R.string.header_light);
            message += " " + lightView.getText();
            message += "\n";
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            message += getResources().getString(R.string.header_pressure);
            message += " " + pressureView.getText();
            message += "\n";

            message += getResources().getString(R.string.header_altitude);
            message += " " + heightView.getText();
            message += "\n";
        } else {
            message += getResources().getString(R.string.header_pressure);
            message += " " + pressureView.getText();
            message += "\n";

            message += getResources().getString(R.string.header_altitude);
            message += " " + heightView.getText();
            message += "\n";
        }
        message += "get on Google Play: https://sensors.example/get";

        Intent shareBodyIntent = new Intent();
        shareBodyIntent.setAction(Intent.ACTION_SEND);
        shareBodyIntent.setType("text/plain");
        shareBodyIntent.putExtra(Intent.EXTRA_TEXT, message);
        // ACTION_SEND with text/plain offers the message to any app that accepts shared text,
        // under a chooser title taken from resources.
        startActivity(Intent.createChooser(shareBodyIntent, getResources().getString(R.string.condividi_da)));
    }
}
