/*
 * Drives the app through Robolectric the way a person would: firstStart runs the one-time setup
 * the other steps assume, and the open helpers replay the intent each screen starts into a freshly
 * built activity, since Robolectric records started activities instead of launching them. Work
 * posted back to the main looper waits until that looper is run, so idle and waitUntil must run it
 * before results are checked.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the tests share: the first start as a person goes through it, and waiting on the app's threads. */
public class TestSupport {

    /**
     * Opens the main screen on a fresh install, sets the master password on the Security screen it
     * opens and accepts the EULA there. External storage is mounted, as on a device.
     */
    public static void firstStart(String masterPassword) {
        // Both environment steps come before the first activity is built so that it starts in
        // them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidKeyStoreProvider.install();
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // The main screen on a fresh install starts another screen; replaying that intent keeps
        // its extras for Security.
        Intent opened = shadowOf(main).getNextStartedActivity();
        Security security = Robolectric.buildActivity(Security.class, opened).setup().get();
        // Runs posted work so a EULA dialog, if any, is showing before the click; clickIfShowing
        // simply returns false when none is.
        idle();
        clickIfShowing("I Accept");
        ((EditText) security.findViewById(R.id.password1)).setText(masterPassword);
        ((EditText) security.findViewById(R.id.password2)).setText(masterPassword);
        // The click handler is called directly with no view; the assertion expects the screen to
        // finish once both fields hold the same password.
        security.setmasterpasswordfirsttime(null);
        assertTrue(security.isFinishing());
    }

    /** Clicks the showing alert dialog's button with this text; returns false when there is none. */
    public static boolean clickIfShowing(String buttonText) {
        // Only the most recent dialog is examined, so an older one still on screen is never
        // clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return false;
        }
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            android.widget.Button button = ((AlertDialog) dialog).getButton(which);
            // contentEquals compares characters, so a styled CharSequence label still matches
            // plain text.
            if (button != null && buttonText.contentEquals(button.getText())) {
                button.performClick();
                // Runs what the click posted before returning, so the caller sees its effect.
                idle();
                return true;
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's own threads post to it), for up to 20 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms against a 20000 ms deadline, about 400 rounds, idling first so posted
        // updates land before each check.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** After TestSupport.firstStart: the main screen as a person opens it again. */
    static ActivityController<MainActivity2> openMain() {
        ActivityController<MainActivity2> main = Robolectric.buildActivity(MainActivity2.class).setup();
        TestSupport.idle();
        return main;
    }

    static <T extends Activity> ActivityController<T> openFromMenu(MainActivity2 main, int item, Class<T> screen) {
        // getNextStartedActivity removes the recorded intent, so each call sees only what this
        // selection started.
        main.onOptionsItemSelected(new RoboMenuItem(item));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(screen, opened).setup();
    }

    /** Long-presses button n and opens its settings screen. */
    static ButtonSettings buttonSettings(MainActivity2 main, int n) {
        // Button n has view id 1000 + n, so button 1 is 1001.
        main.findViewById(1000 + n).performLongClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        ButtonSettings settings = Robolectric.buildActivity(ButtonSettings.class, opened).setup().get();
        TestSupport.idle();
        return settings;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
    }
}
