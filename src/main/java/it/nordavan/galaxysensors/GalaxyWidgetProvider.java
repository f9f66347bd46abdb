/*
 * Refreshes the home-screen widget when the system sends an update. onUpdate keeps the given ids
 * in appid and calls updateWidgetContent. That method starts WidgetService to fetch a temperature,
 * makes a tap anywhere on the widget open MainActivity, and pushes the layout to every instance of
 * this provider. The built objects are kept in static fields, and any exception is logged rather
 * than passed to the widget host.
 */
package it.nordavan.galaxysensors;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class GalaxyWidgetProvider extends AppWidgetProvider {

    public static String temperatura="Galaxy Sensor Test Widget";
    public static RemoteViews remoteView;
    public static int[] appid;
    public static Intent launchAppIntent;
    public static ComponentName sensorWidget;
    public static final String DEBUG_TAG = "GalaxyWidgetProvider";


    public static void updateWidgetContent(Context context, AppWidgetManager appWidgetManager) {

        remoteView = new RemoteViews(context.getPackageName(), R.layout.sensor_appwidget_layout);
        context.startService(new Intent(context, WidgetService.class));
        launchAppIntent = new Intent(context, MainActivity.class);
        // Request code 0 and FLAG_IMMUTABLE; the intent opens MainActivity with no extras.
        remoteView.setOnClickPendingIntent(R.id.full_widget, PendingIntent.getActivity(context, 0, launchAppIntent, PendingIntent.FLAG_IMMUTABLE));
        sensorWidget = new ComponentName(context, GalaxyWidgetProvider.class);
        // Updating by ComponentName replaces the views of all instances of this provider, not only
        // those listed in appid.
        appWidgetManager.updateAppWidget(sensorWidget, remoteView);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        appid=appWidgetIds;

        try {

            updateWidgetContent(context, appWidgetManager);

        } catch (Exception e) {
            Log.e(DEBUG_TAG, "Failed", e);
        }

    }




}
