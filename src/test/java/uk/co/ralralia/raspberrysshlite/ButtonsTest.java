/*
 * Drives the main screen's options menu under Robolectric to add buttons, hit the 200-button cap,
 * reset everything and multi-delete, then checks both the stored preferences and the views rebuilt
 * from them. Each test starts from the state TestSupport.firstStart leaves for MASTER and opens
 * MainActivity2 through openMain. Stored passwords are checked by decrypting them with a key that
 * aesKey derives from MASTER. For the delete test, seed and assertButton share one tag-based value
 * scheme, so a button that has moved to a new number can still be recognised by its values.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.Predicate;

import app.support.AesCipher;
import app.support.ColorView;

import static uk.co.ralralia.raspberrysshlite.TestSupport.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Adding, resetting and deleting buttons from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {

    /**
     * Master password given to first start; aesKey derives the cipher key from it, so the two must
     * stay in step.
     */
    static final String MASTER = "master1";

    @Before
    public void setUp() {
        TestSupport.firstStart(MASTER);
    }

    static MainActivity2 openMain() {
        // setup() takes the activity through create, start and resume, so its buttons are built
        // from whatever prefs the test stored beforehand.
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        TestSupport.idle();
        return main;
    }

    static byte[] aesKey() throws Exception {
        // SHA-1 gives 20 bytes and copyOf keeps the first 16, an AES-128 key length; decrypting
        // stored passwords only succeeds if this matches how they were encrypted.
        return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(MASTER.getBytes("UTF-8")), 16);
    }

    static String decrypt(String stored) throws Exception {
        return AesCipher.decrypt(stored, aesKey());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Predicate<View> match) {
        T found = match.test(view) ? (T) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), match);
        }
        return found;
    }

    static TextView label(View view, String text) {
        // contentEquals compares against the TextView's CharSequence, so styled text still matches
        // on its plain characters.
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Touches the showing colour picker's field at a point and presses OK; returns the colour touched. */
    static int touchColourAndOk(float xFraction, float yFraction) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        ColorView colorView = find(picker.getWindow().getDecorView(), v -> v instanceof ColorView);
        // A zero width would collapse every touch point to the left edge, so the field must be
        // laid out first.
        assertTrue(colorView.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // y is scaled by 0.8 of the height, so yFraction 1 lands 80% of the way down; on a 100 by
        // 100 view, (0.4, 0.3) touches (40, 24).
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                colorView.getWidth() * xFraction, colorView.getHeight() * 0.8f * yFraction, 0);
        colorView.dispatchTouchEvent(touch);
        // The colour is read back from the view instead of being predicted from coordinates, so
        // callers can compare it with what the app stored.
        int colour = colorView.getColor();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        return colour;
    }

    @Test
    public void addMultipleButtonsWithCustomColour() throws Exception {
        MainActivity2 main = openMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_multiaddbutton));
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // The number picker value 2 asks for two new buttons that share the host, port, user and
        // password typed below.
        View form = add.getWindow().getDecorView();
        ((NumberPicker) form.findViewById(R.id.dialog_number_picker)).setValue(2);
        ((EditText) form.findViewById(R.id.PINGIP1)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.PORT)).setText("2222");
        ((EditText) form.findViewById(R.id.USERNAME1)).setText("pi");
        ((EditText) form.findViewById(R.id.PASSWORD1)).setText("raspberry");
        // Picking a colour by touch should switch the colour spinner to Custom before the add
        // dialog is confirmed.
        form.findViewById(R.id.colourpickerbtn).performClick();
        TestSupport.idle();
        int colour = touchColourAndOk(0.4f, 0.3f);
        assertEquals("Custom", ((Spinner) form.findViewById(R.id.colorspinner)).getSelectedItem().toString());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        SharedPreferences p = prefs();
        // First start leaves one button, so adding two gives a count of 3, and the new buttons are
        // numbered 2 and 3.
        assertEquals(3, p.getInt("NumberOfButtons", 0));
        for (int n = 2; n <= 3; n++) {
            // The colour is stored as Custom: plus six upper-case hex digits with the alpha masked
            // off; a touched 0x12AB34 gives "Custom:#12AB34".
            assertEquals(Arrays.asList("127.0.0.1", "2222", "pi", "raspberry", String.format("Custom:#%06X", 0xFFFFFF & colour)),
                    Arrays.asList(p.getString("PINGIP" + n, null), p.getString("PORT" + n, null), p.getString("USERNAME" + n, null),
                            decrypt(p.getString("PASSWORD" + n, null)), p.getString("BTNCOLOR" + n, null)));
        }
        // Button views use ids from 1001 upward, so 1003 is the third button; its background must
        // show the colour with full alpha forced on.
        GradientDrawable shown = (GradientDrawable) main.findViewById(1003).getBackground();
        assertEquals(0xFF000000 | colour, shown.getColor().getDefaultColor());
    }

    @Test
    public void addButtonStopsAt200() {
        // The count is seeded at the cap before the menu is used, so adding one more must be
        // refused.
        prefs().edit().putInt("NumberOfButtons", 200).commit();
        MainActivity2 main = openMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_addbutton));
        assertEquals("Max Number of 200 Buttons Reached", ShadowToast.getTextOfLatestToast());
        assertEquals(200, prefs().getInt("NumberOfButtons", 0));
        // No view 1201 means no 201st button was built.
        assertNull(main.findViewById(1201));
    }

    @Test
    public void resetAllLeavesOneButtonAndAddButtonClearsTheLeftovers() {
        // Button 1 and a beyond-range button 2 get leftover settings so the test can show which
        // ones reset and add each clear.
        prefs().edit().putInt("NumberOfButtons", 3).putString("BTNTEXT1", "One").putString("PINGIP1", "h")
                .putString("BTNTEXT2", "Two").putString("PINGIP2", "h2").putBoolean("showping1", true).commit();
        MainActivity2 main = openMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_resetall));
        assertTrue(TestSupport.clickIfShowing("Yes"));
        assertEquals(1, prefs().getInt("NumberOfButtons", 0));
        // Because the default passed to getBoolean is true, this passes only if reset wrote
        // showping1 as false, not merely removed it.
        assertFalse(prefs().getBoolean("showping1", true) || prefs().contains("BTNTEXT1") || prefs().contains("PINGIP1"));
        assertTrue(main.isFinishing());
        // Reset finishes the activity and starts MainActivity2 again, so the checks continue on a
        // freshly opened screen.
        assertEquals(MainActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main = openMain();
        assertEquals("New Btn", ((Button) main.findViewById(1001)).getText().toString());
        // With one button left, slot 1002 still exists but is hidden.
        assertEquals(View.INVISIBLE, main.findViewById(1002).getVisibility());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_addbutton));
        assertEquals(2, prefs().getInt("NumberOfButtons", 0));
        // Adding button 2 wipes the PINGIP2 and BTNTEXT2 left from before the reset, so the new
        // button starts with default text.
        assertFalse(prefs().contains("PINGIP2") || prefs().contains("BTNTEXT2"));
        assertEquals("New Btn", ((Button) main.findViewById(1002)).getText().toString());
    }

    @Test
    public void multiDeleteRemovesSelectedButtonsAndMovesLaterOnesDown() throws Exception {
        SharedPreferences.Editor e = prefs().edit().putInt("NumberOfButtons", 4);
        for (int n = 1; n <= 4; n++) {
            // Tags A to D go to buttons 1 to 4; only 1 and 4 are image buttons.
            seed(e, n, "ABCD".substring(n - 1, n), n == 1 || n == 4);
        }
        e.commit();
        MainActivity2 main = openMain();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_multideletebutton));
        // Asking to delete before entering Multi Delete mode only shows a toast.
        assertEquals("You need to enter Multi Delete mode and select at least one button to delete first!", ShadowToast.getTextOfLatestToast());
        RoboMenuItem mode = new RoboMenuItem(R.id.action_multideleteenable);
        main.onOptionsItemSelected(mode);
        assertEquals("Exit Multi Delete Mode", mode.getTitle().toString());
        // Selecting a button marks it with a colour filter on its background.
        for (int id = 1001; id <= 1003; id++) {
            main.findViewById(id).performClick();
            assertNotNull(main.findViewById(id).getBackground().getColorFilter());
        }
        main.findViewById(1004).performClick();
        // With 1001 to 1003 already selected, selecting 1004 is refused with a toast and leaves it
        // unmarked.
        assertEquals("You can't delete the last button!", ShadowToast.getTextOfLatestToast());
        assertNull(main.findViewById(1004).getBackground().getColorFilter());
        // Clicking a selected button again deselects it, leaving buttons 1 and 3 (A and C) to
        // delete.
        main.findViewById(1002).performClick();
        assertNull(main.findViewById(1002).getBackground().getColorFilter());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_multideletebutton));
        assertTrue(TestSupport.clickIfShowing("Yes Delete Them"));
        // Deleting A and C leaves B as button 1 and moves D down to 2, with every setting, image
        // ones included, carried over.
        assertEquals("2 Buttons Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals(2, prefs().getInt("NumberOfButtons", 0));
        assertButton(1, "B", false);
        assertButton(2, "D", true);
        // The old slots 3 and 4 must lose their keys after the shift, including the image-only
        // ones.
        for (String key : new String[]{"PINGIP3", "BTNTEXT3", "PINGIP4", "THEBUTTONTYPE4", "BUTTONIMAGESTATE4"}) {
            assertFalse(key, prefs().contains(key));
        }
        main = openMain();
        // The rebuilt screen shows B's text first and has no third button.
        assertEquals("TB", ((Button) main.findViewById(1001)).getText().toString());
        assertNull(main.findViewById(1003));
    }

    /** Stores a button whose every setting names its tag; colours differ per tag (A to D). */
    static void seed(SharedPreferences.Editor e, int n, String tag, boolean image) throws Exception {
        // Image buttons get every boolean flipped, type 2 and a status bar, while plain ones get
        // type 1 and a label, so a flag that was not moved shows up in assertButton. PORT uses the
        // tag's first character, so tag B gives "2B".
        e.putString("PINGIP" + n, "h" + tag).putString("PORT" + n, "2" + tag.charAt(0)).putString("USERNAME" + n, "u" + tag)
                .putString("PASSWORD" + n, AesCipher.encrypt("pw" + tag, aesKey()))
                .putBoolean("USERSAKEY" + n, image).putString("RSAKEYPATH" + n, "/k/" + tag)
                .putString("BTNTEXT" + n, "T" + tag).putString("BTNCOLOR" + n, colour(tag)).putString("COMMANDONE" + n, "c" + tag)
                .putBoolean("SHOWOUTPUT" + n, image).putBoolean("ASKFORCONFIRMATION" + n, !image)
                .putString("ADDASTATUSBAR" + n, image ? "Add a Status Bar" : "Add a Label").putString("STATUSBARLABEL" + n, "L" + tag)
                .putInt("THEBUTTONTYPE" + n, image ? 2 : 1);
        // Image state and path are written only for image buttons, so their absence on plain
        // buttons can be checked too.
        if (image) {
            e.putInt("BUTTONIMAGESTATE" + n, 2).putString("BUTTONIMAGEPATH" + n, "/p/" + tag);
        }
    }

    private static String colour(String tag) {
        // The tag's position in ABCD picks the colour name, so B gives Red; any other tag gives
        // index -1 and throws.
        return new String[]{"Teal", "Red", "Green", "Grey"}["ABCD".indexOf(tag)];
    }

    /**
     * Expected and actual values are built as parallel string arrays, so a single assertEquals
     * reports every wrong field at once. Boolean and int getters default to the opposite of the
     * expected value, so a missing key fails instead of passing. BUTTONIMAGESTATE is read through
     * getAll so that a missing key prints as null, which means a plain button must read "null
     * null".
     */
    static void assertButton(int n, String tag, boolean image) throws Exception {
        SharedPreferences p = prefs();
        String[] expected = {"h" + tag, "2" + tag.charAt(0), "u" + tag, "pw" + tag, "/k/" + tag, "T" + tag, colour(tag), "c" + tag,
                "L" + tag, image ? "Add a Status Bar" : "Add a Label", "" + image, "" + !image, "" + (image ? 2 : 1), image ? "2 /p/" + tag : "null null"};
        String[] actual = {p.getString("PINGIP" + n, null), p.getString("PORT" + n, null), p.getString("USERNAME" + n, null),
                decrypt(p.getString("PASSWORD" + n, null)), p.getString("RSAKEYPATH" + n, null), p.getString("BTNTEXT" + n, null),
                p.getString("BTNCOLOR" + n, null), p.getString("COMMANDONE" + n, null), p.getString("STATUSBARLABEL" + n, null),
                p.getString("ADDASTATUSBAR" + n, null), "" + p.getBoolean("SHOWOUTPUT" + n, !image),
                "" + p.getBoolean("ASKFORCONFIRMATION" + n, image), "" + p.getInt("THEBUTTONTYPE" + n, 0),
                p.getAll().get("BUTTONIMAGESTATE" + n) + " " + p.getString("BUTTONIMAGEPATH" + n, null)};
        assertEquals(Arrays.asList(expected), Arrays.asList(actual));
        // USERSAKEY is checked on its own, again with the opposite default.
        assertEquals(image, p.getBoolean("USERSAKEY" + n, !image));
    }
}
