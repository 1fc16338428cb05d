/*
 * Tests the GlobalSettings screen. Checkbox flags, ping hosts and their display names, the SSH
 * timeout and buttons per row are written to prefs on close and read back by MainActivity2 on
 * resume. The override flag is refused while button 1 is set for WOL, and Clear Known Hosts
 * empties the file only after YES. Admin Tools opens only for a code computed from today's day of
 * the month. BOXES, KEYS and DEFAULTS are parallel arrays giving each checkbox's id, its
 * preference key and its state on a fresh install.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App Settings, Clear Known Hosts and Admin Tools. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsTest {

    /**
     * Index i of all three arrays describes one checkbox, so the order must match across them.
     */
    static final int[] BOXES = {R.id.checkBox, R.id.feedbackcheckBox, R.id.checkBox2, R.id.stricthostcheckBox,
            R.id.speedupcheckbox, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.checkBox6};
    static final String[] KEYS = {"debugmode", "feedbackmode", "overridemode", "stricthostchecking",
            "jvmthreadfix", "showping1", "showping2", "showping3", "showping4"};
    /**
     * Each box is clicked once, so the stored value must be the opposite of its default.
     */
    static final boolean[] DEFAULTS = {true, true, false, true, false, false, false, false, false};

    @Test
    public void settingsAreStoredAndTheMainScreenFollowsThem() {
        TestSupport.firstStart("master1");
        ActivityController<MainActivity2> main = TestSupport.openMain();
        GlobalSettings settings = TestSupport.openFromMenu(main.get(), R.id.action_settings, GlobalSettings.class).get();
        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = settings.findViewById(BOXES[i]);
            assertEquals(KEYS[i], DEFAULTS[i], box.isChecked());
            box.performClick();
        }
        int[] hosts = {R.id.editText3, R.id.editText4, R.id.editText5, R.id.editText6};
        int[] names = {R.id.host1edDisplayName, R.id.host2edDisplayName, R.id.host3edDisplayName, R.id.host4edDisplayName};
        String[] typedNames = {"Loopback", "", "Spare Ping Setting 3", "Four"};
        for (int i = 0; i < 4; i++) {
            TestSupport.type(settings, hosts[i], "127.0.0." + (i + 1));
            TestSupport.type(settings, names[i], typedNames[i]);
        }
        TestSupport.type(settings, R.id.sshtimeout, "5000");
        NumberPicker perRow = settings.findViewById(R.id.np);
        // Buttons per row starts at 2.
        assertEquals(2, perRow.getValue());
        perRow.setValue(3);
        settings.closeclicked(null);
        assertTrue(settings.isFinishing());

        SharedPreferences prefs = TestSupport.prefs();
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(KEYS[i], !DEFAULTS[i], prefs.getBoolean(KEYS[i], DEFAULTS[i]));
        }
        assertEquals(5000, prefs.getInt("sshtimeout", 0));
        assertEquals(3, prefs.getInt("buttonsperrow", 0));

        // The resume makes the main screen reload the stored settings and rebuild its table.
        main.pause().resume();
        MainActivity2 screen = main.get();
        assertFalse(screen.debugMode);
        assertFalse(screen.feedbackMode);
        assertTrue(screen.overrideMode);
        assertFalse(screen.strictHostChecking);
        assertTrue(screen.jvmThreadFix);
        assertEquals(5000, (int) screen.sshTimeout);
        TableLayout table = screen.findViewById(R.id.MainTableLayout);
        // Child 1 of each of the first four rows holds the label, which has a leading space.
        String[] shown = {" Loopback", " 127.0.0.2", " 127.0.0.3", " Four"};
        for (int i = 0; i < 4; i++) {
            assertEquals(shown[i], ((TextView) ((RelativeLayout) table.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        // Child 5 of the table holds the buttons, and its first row has three cells after choosing
        // 3 per row.
        assertEquals(3, ((TableRow) ((TableLayout) table.getChildAt(5)).getChildAt(0)).getChildCount());
        main.pause();

        // A new settings screen opens with the flipped values checked.
        GlobalSettings again = Robolectric.buildActivity(GlobalSettings.class).setup().get();
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals(KEYS[i], !DEFAULTS[i], ((CheckBox) again.findViewById(BOXES[i])).isChecked());
        }
    }

    @Test
    public void blankTimeoutStoresTheDefaultAndTheOtherSettings() {
        GlobalSettings settings = Robolectric.buildActivity(GlobalSettings.class).setup().get();
        TestSupport.type(settings, R.id.editText3, "127.0.0.1");
        TestSupport.type(settings, R.id.sshtimeout, "");
        settings.closeclicked(null);
        assertTrue(settings.isFinishing());
        assertEquals("127.0.0.1", TestSupport.prefs().getString("pinghost1", null));
        // A blank timeout stores 10000, and the host typed beside it is still saved.
        assertEquals(10000, TestSupport.prefs().getInt("sshtimeout", 0));
    }

    @Test
    public void overrideIsRefusedWhileButtonOneIsWol() {
        TestSupport.firstStart("master1");
        ActivityController<MainActivity2> main = TestSupport.openMain();
        GlobalSettings settings = Robolectric.buildActivity(GlobalSettings.class).setup().get();
        // Override is turned on first so the WOL save that follows can be shown to turn it off.
        settings.findViewById(R.id.checkBox2).performClick();
        assertTrue(TestSupport.prefs().getBoolean("overridemode", false));

        ButtonSettings button = TestSupport.buttonSettings(main.get(), 1);
        button.findViewById(R.id.usebuttonforwol).performClick();
        TestSupport.type(button, R.id.PINGIP1, "127.255.255.255");
        TestSupport.type(button, R.id.PORT, "9");
        TestSupport.type(button, R.id.COMMAND, "001A2B3C4D5E");
        button.onclicksave(null);
        // Saving stores THEBUTTONTYPE1 as 2.
        assertEquals(2, TestSupport.prefs().getInt("THEBUTTONTYPE1", 1));

        main.pause().resume();
        assertFalse(main.get().overrideMode);
        // On resume the main screen turns override off and writes false back, because button 1 is
        // now WOL.
        assertFalse(TestSupport.prefs().getBoolean("overridemode", true));

        GlobalSettings again = Robolectric.buildActivity(GlobalSettings.class).setup().get();
        CheckBox override = again.findViewById(R.id.checkBox2);
        assertFalse(override.isChecked());
        override.performClick();
        // The click is undone, and a toast explains why.
        assertFalse(override.isChecked());
        assertEquals("The very first button is set as a WOL button NOT an SSH button. You can't enable OVERRIDE mode!",
                ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.prefs().getBoolean("overridemode", true));
        main.pause();
    }

    @Test
    public void clearKnownHostsEmptiesTheFileOnlyOnYes() throws Exception {
        // Storage is marked as mounted before the settings screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GlobalSettings settings = Robolectric.buildActivity(GlobalSettings.class).setup().get();
        File knownHosts = new File(settings.getExternalFilesDir(null), "known_hosts");
        Files.write(knownHosts.toPath(), "[127.0.0.1]:2222 ssh-ed25519 AAAA\n".getBytes());
        settings.clearknownhostclick(null);
        // NO leaves the file untouched; YES empties it but keeps the file itself.
        assertTrue(TestSupport.clickIfShowing("NO"));
        assertTrue(knownHosts.length() > 0);
        settings.clearknownhostclick(null);
        assertTrue(TestSupport.clickIfShowing("YES"));
        assertTrue(knownHosts.exists());
        assertEquals(0, knownHosts.length());
    }

    @Test
    public void adminToolsOpenOnlyWithTodaysCodeAndShowTheInstallDate() {
        GlobalSettings settings = Robolectric.buildActivity(GlobalSettings.class).setup().get();
        settings.admintoolsclick(null);
        // A code containing a letter can never equal the numeric formula, so it gets a toast and
        // opens nothing.
        enterCode("14055x");
        assertEquals("Incorrect Code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // The code is today's day of the month times 4671 plus 42; on day 5 that is 5*4671+42 =
        // 23397.
        int day = Integer.parseInt(new SimpleDateFormat("dd", Locale.getDefault()).format(new Date()));
        settings.admintoolsclick(null);
        enterCode(Integer.toString(day * 4671 + 42));
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(AdminTools.class.getName(), opened.getComponent().getClassName());
        AdminTools tools = Robolectric.buildActivity(AdminTools.class, opened).setup().get();
        tools.firstInstallTime(null);
        // The expected text is new Date(0) formatted as dd/MM/yyyy, so under the test runner the
        // install time reads as 0.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(0)),
                ((TextView) tools.findViewById(R.id.testbuttv)).getText().toString());
    }

    /**
     * Types into the latest alert's custom view, which must be an EditText, then presses Ok,
     * failing if no Ok button is showing.
     */
    private static void enterCode(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        assertTrue(TestSupport.clickIfShowing("Ok"));
    }
}
