package dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

/**
 * The series of rating dialogs. Its state (enabled, launches counted, date of the first launch)
 * is kept in SharedPreferences, so it lasts across launches.
 */
public class StoreDialogs implements DialogActionListener {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static StoreDialogs instance;

    private final Context context;
    private final SharedPreferences prefs;
    private AppStore store = AppStore.GOOGLE;

    private StoreDialogs(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("store_dialogs", Context.MODE_PRIVATE);
    }

    public static synchronized StoreDialogs getInstance(Context context) {
        if (instance == null) {
            instance = new StoreDialogs(context);
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    /**
     * Counts this launch, and shows the dialog when the series is enabled and due.
     */
    public static void show(FragmentActivity activity, DialogOptions options, AppStore store) {
        StoreDialogs dialogs = getInstance(activity);
        dialogs.store = store;
        long now = System.currentTimeMillis();
        long firstLaunch = dialogs.prefs.getLong("firstLaunch", now);
        int launches = dialogs.prefs.getInt("launches", 0) + 1;
        dialogs.prefs.edit().putInt("launches", launches).putLong("firstLaunch", firstLaunch).apply();

        if (dialogs.prefs.getBoolean("enabled", true) && isDue(options, launches, (now - firstLaunch) / DAY_MILLIS)) {
            OptionsDialogFragment fragment = OptionsDialogFragment.newInstance(options, 0);
            fragment.setListener(dialogs);
            fragment.show(activity.getSupportFragmentManager(), "StoreDialogs");
        }
    }

    /**
     * Due once the launches reach the retries and the days reach the delay: both with AND, either
     * with OR.
     */
    static boolean isDue(DialogOptions options, int launches, long days) {
        boolean launchesReached = launches >= options.getRetries();
        boolean daysReached = days >= options.getDelay();
        if (options.getCombiner() == DialogOptions.Combiner.AND) {
            return launchesReached && daysReached;
        }
        return launchesReached || daysReached;
    }

    /** Opens this app's page in the chosen store, and ends the series. */
    @Override
    public void onPositive() {
        String page;
        switch (store) {
            case AMAZON:
                page = "amzn://apps/android?p=";
                break;
            case HUAWEI:
                page = "appmarket://details?id=";
                break;
            case SAMSUNG:
                page = "samsungapps://ProductDetail/";
                break;
            default:
                page = "market://details?id=";
                break;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // no such store on this device
        }
        setEnabled(false);
    }

    @Override
    public void onNegative() {
        setEnabled(false);
    }

    /** Later: the count starts again, with this launch as the first. */
    @Override
    public void onNeutral() {
        prefs.edit().putInt("launches", 1).putLong("firstLaunch", System.currentTimeMillis()).apply();
    }
}
