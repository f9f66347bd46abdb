/*
 * Robolectric tests of the rating-dialog series: the due rule on its own, what each button does to
 * the state in the store_dialogs preferences, and that MainActivity's starts leave the series
 * switched off. The singleton is reset before each test so that it binds to that test's
 * application. showDue writes a state one launch short of due, with the first launch at epoch, and
 * then calls StoreDialogs.show.
 */
package dialog;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import it.nordavan.galaxysensors.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreDialogsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences state = app.getSharedPreferences("store_dialogs", Context.MODE_PRIVATE);
    /**
     * Retries 3 and delay 5 days, both needed.
     */
    private final DialogOptions due = new DialogOptions(3, 5, DialogOptions.Combiner.AND);
    private ActivityController<? extends AppCompatActivity> controller;

    @Before
    public void newProcess() {
        // one instance a process; each test is a new one
        ReflectionHelpers.setStaticField(StoreDialogs.class, "instance", null);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Destroys any earlier host, runs the new one through create, start and resume, then drains
     * the main looper.
     */
    private AppCompatActivity start(Class<? extends AppCompatActivity> activity) {
        close();
        controller = Robolectric.buildActivity(activity).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private AlertDialog showDue(AppStore store) {
        // commit() writes synchronously, so show() reads this state; enabled is reset because an
        // earlier step may have turned it off. show() raises launches from 2 to 3, and firstLaunch
        // 0 puts the day count far above 5, so both parts of the AND hold.
        state.edit().putBoolean("enabled", true).putInt("launches", 2).putLong("firstLaunch", 0).commit();
        AppCompatActivity host = start(AppCompatActivity.class);
        StoreDialogs.show(host, due, store);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is found under the tag show() uses; its dialog exists only once the looper
        // has run the transaction.
        return (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("StoreDialogs")).getDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainActivityLeavesTheSeriesDisabled() {
        // A battery state like the one MainActivityTest sets up, so that MainActivity can start.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        start(MainActivity.class);
        assertFalse(state.getBoolean("enabled", true));
        // later starts would be due, yet show nothing
        state.edit().putLong("firstLaunch", 0).commit();
        start(MainActivity.class);
        AppCompatActivity activity = start(MainActivity.class);
        // Three starts give 3 launches, so counting goes on while the series is off.
        assertEquals(3, state.getInt("launches", 0));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StoreDialogs"));
    }

    @Test
    public void dueRule() {
        DialogOptions or = new DialogOptions(3, 5, DialogOptions.Combiner.OR);
        // Both checks use >=, so exactly 3 launches and 5 days are enough; one short on either
        // side fails under AND.
        assertTrue(StoreDialogs.isDue(due, 3, 5));
        assertFalse(StoreDialogs.isDue(due, 3, 4));
        assertFalse(StoreDialogs.isDue(due, 2, 9));
        // Under OR either part alone is enough; 2 and 4 meet neither.
        assertTrue(StoreDialogs.isDue(or, 3, 0));
        assertTrue(StoreDialogs.isDue(or, 1, 5));
        assertFalse(StoreDialogs.isDue(or, 2, 4));
    }

    @Test
    public void positiveOpensTheStorePageAndEndsTheSeries() {
        AlertDialog dialog = showDue(AppStore.GOOGLE);
        assertEquals("Rate the app", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("If you enjoy the app"));
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Never", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The intent is started from the application context with FLAG_ACTIVITY_NEW_TASK, so it is
        // read from the application's shadow, not from the host's.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=it.nordavan.galaxysensors", store.getDataString());
        assertFalse(state.getBoolean("enabled", true));

        // showDue enables the series again, so a second dialog appears and the Amazon scheme is
        // used with the same package name.
        click(showDue(AppStore.AMAZON), DialogInterface.BUTTON_POSITIVE);
        assertEquals("amzn://apps/android?p=it.nordavan.galaxysensors", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void negativeAndCancelEndTheSeriesAndLaterCountsAgain() {
        click(showDue(AppStore.GOOGLE), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(state.getBoolean("enabled", true));

        // showDue has just set enabled to true, so the false seen afterwards comes from the cancel
        // itself.
        showDue(AppStore.GOOGLE).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(state.getBoolean("enabled", true));

        click(showDue(AppStore.GOOGLE), DialogInterface.BUTTON_NEUTRAL);
        // Later leaves enabled as it was and restarts the count at 1, with firstLaunch at now.
        assertTrue(state.getBoolean("enabled", false));
        assertEquals(1, state.getInt("launches", 0));
        assertTrue(System.currentTimeMillis() - state.getLong("firstLaunch", 0) < 60_000);
    }
}
