/*
 * Walks through a first launch. MainActivity2 creates the keyfiles and pictures folders and opens
 * Security. Security rejects a short password and then a mismatched one before storing the master
 * password and creating a keystore entry. The EULA dialog is then accepted, and the resumed main
 * screen shows its start-up dialogs. AndroidKeyStoreProvider is installed before each test so that
 * the AndroidKeyStore type can be loaded under the JVM.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;

import keystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void firstStartSetsMasterPasswordAcceptsEulaAndMakesFolders() throws Exception {
        ActivityController<MainActivity2> mainController = Robolectric.buildActivity(MainActivity2.class).setup();
        MainActivity2 main = mainController.get();
        // Nothing is stored yet, so the first activity the main screen starts is Security.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Security.class.getName(), opened.getComponent().getClassName());

        File folder = main.getExternalFilesDir(null);
        assertTrue(new File(folder, "keyfiles").isDirectory());
        String[] pictures = new File(folder, "pictures").list();
        // There is one picture per bundled example asset, and the check for more than zero keeps
        // an empty assets folder from passing trivially.
        assertEquals(main.getAssets().list("examplebuttonimages").length, pictures.length);
        assertTrue(pictures.length > 0);

        ActivityController<Security> controller = Robolectric.buildActivity(Security.class, opened).setup();
        Security security = controller.get();
        // The main looper is idled so that the EULA dialog Security posts is showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(eula.isShowing());

        EditText password1 = security.findViewById(R.id.password1);
        EditText password2 = security.findViewById(R.id.password2);
        TextView error = security.findViewById(R.id.errortextview);
        // abc has three characters, below the allowed range of 4 to 16.
        password1.setText("abc");
        password2.setText("abc");
        security.setmasterpasswordfirsttime(null);
        assertEquals("Error: Password needs to be between 4 and 16 characters!", error.getText().toString());
        password1.setText("secret1");
        password2.setText("secret2");
        security.setmasterpasswordfirsttime(null);
        assertEquals("Error: Passwords do not match!", error.getText().toString());
        // Failed attempts store no master password.
        assertFalse(security.getSharedPreferences("natsappsettings", 0).contains("MasterPassword"));

        password2.setText("secret1");
        security.setmasterpasswordfirsttime(null);
        assertTrue(security.isFinishing());
        assertNotNull(security.getSharedPreferences("natsappsettings", 0).getString("MasterPassword", null));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // A successful set also leaves the RaspberrySSHKey alias in the keystore.
        assertTrue(Collections.list(keyStore.aliases()).contains("RaspberrySSHKey"));

        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting stores eula_60 in the default preferences, which are separate from
        // natsappsettings.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(security).getBoolean("eula_60", false));

        // Only dialogs still showing are collected, in the order they were shown.
        mainController.pause().resume();
        TestSupport.idle();
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
            }
        }
        assertEquals(Arrays.asList("First Use Tips", "TRIAL EXPIRED"), titles);
    }
}
