/*
 * Builds the beta pressure home-screen widget. For each widget id the system asks to refresh,
 * updateWidget makes a tap on the image open MainActivity and a tap on the last-update text send
 * this provider a new update broadcast. It then starts PressureWidgetService to take a reading and
 * pushes the layout. The reading and timestamp texts are written later by that service.
 */
package it.nordavan.galaxysensors.widgets.pressure;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import it.nordavan.galaxysensors.MainActivity;
import it.nordavan.galaxysensors.R;

/**
 * Implementation of App Widget functionality.
 */
public class PressureWidgetProviderBeta extends AppWidgetProvider {
    public static int[] appWidgetIds;
    /**
     * Both hold whatever the latest updateWidget call built; each call replaces them.
     */
    public static RemoteViews remoteViews;
    public static Intent mainIntent;


    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Construct the RemoteViews object
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.pressure_widget_beta);

        // Trigger the activity
        mainIntent = new Intent(context, MainActivity.class);
        // Request code 0 is shared by every widget because the activity intent is identical for
        // all of them, so one PendingIntent serves each.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.pressureWidgetImage, pendingIntent);

        // Triger the update
        Intent updateIntent = new Intent(context, PressureWidgetProviderBeta.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = new int[]{appWidgetId};
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The widget id as request code keeps a separate PendingIntent per widget. With a shared
        // code, FLAG_UPDATE_CURRENT would overwrite the id extra of another widget's refresh
        // intent.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.pressureWidgetlastupdate, updatePendingIntent);

        // This is started once per id in onUpdate, but each run of the service refreshes every
        // widget of this provider.
        Intent serviceIntent = new Intent(context, PressureWidgetService.class);
        // From Android O a service started from the background must be started as a foreground
        // service. The service's onCreate answers by calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            try {
                context.startService(serviceIntent);
            } catch(RuntimeException e) {
                // A failed start is only printed, so the click intents below are still pushed.
                e.printStackTrace();
            }
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
            System.out.println("widget updated");
        }
    }



}
