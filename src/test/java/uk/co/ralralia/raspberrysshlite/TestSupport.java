package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the tests share: the first start as a person goes through it, and waiting on the app's threads. */
public class TestSupport {

    /**
     * Opens the main screen on a fresh install, sets the master password on the Security screen it
     * opens and accepts the EULA there.
     */
    public static void firstStart(String masterPassword) {
        AndroidKeyStoreProvider.install();
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        Security security = Robolectric.buildActivity(Security.class, opened).setup().get();
        idle();
        clickIfShowing("I Accept");
        ((EditText) security.findViewById(R.id.password1)).setText(masterPassword);
        ((EditText) security.findViewById(R.id.password2)).setText(masterPassword);
        security.setmasterpasswordfirsttime(null);
        assertTrue(security.isFinishing());
    }

    /** Clicks the showing alert dialog's button with this text; returns false when there is none. */
    public static boolean clickIfShowing(String buttonText) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return false;
        }
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            android.widget.Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && buttonText.contentEquals(button.getText())) {
                button.performClick();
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
}
