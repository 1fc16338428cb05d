/*
 * Opens the older MainActivity with three stored buttons and checks how it lays them out and how
 * it asks for the master password. The preferences are written directly before the activity
 * starts, so the grid is built from them. Button ids follow column and row: 1001 and 1002 run down
 * the first column, and 2001 and 2002 down the second. row walks up from a button to its TableRow
 * to prove which buttons share a row.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The earlier main screen opens and lays out the stored buttons in two columns. */
@RunWith(RobolectricTestRunner.class)
public class OldMainScreenTest {

    /**
     * Climbs the parent chain until it reaches a TableRow. It relies on every button sitting
     * inside one, because otherwise the cast fails at the root.
     */
    private static View row(View button) {
        View v = button;
        while (!(v instanceof TableRow)) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void opensAndLaysOutStoredButtonsInTwoColumns() {
        TestSupport.firstStart(ButtonsTest.MASTER);
        // Three buttons in two columns: button 1 reads One, button 2 reads Two with a custom hex
        // colour, and button 3 has no text, so the default label shows.
        TestSupport.prefs().edit().putInt("NumberOfButtons", 3).putInt("NumberOfRows", 2)
                .putString("BTNTEXT1", "One").putString("BTNTEXT2", "Two").putString("BTNCOLOR2", "Custom:#336699").commit();
        MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();

        Button one = old.findViewById(1001);
        Button two = old.findViewById(2001);
        Button three = old.findViewById(1002);
        assertEquals("One", one.getText().toString());
        assertEquals("Two", two.getText().toString());
        // Custom:#336699 becomes the opaque colour 0xFF336699 on the button's gradient background,
        // so the six-digit hex gains a full alpha byte.
        assertEquals(0xFF336699, ((GradientDrawable) two.getBackground()).getColor().getDefaultColor());
        assertEquals("Your Text Here", three.getText().toString());
        // With an odd count, the fourth slot 2002 is a blank filler holding a single space, which
        // keeps the second row two cells wide.
        assertEquals(" ", ((Button) old.findViewById(2002)).getText().toString());
        assertSame(row(one), row(two));
        assertNotSame(row(one), row(three));
        assertSame(row(three), row(old.findViewById(2002)));

        // After setup, the newest dialog is the master password prompt shown on opening.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter Master Password", shadowOf(prompt).getTitle().toString());
        ((EditText) ButtonsTest.find(prompt.getWindow().getDecorView(), v -> v instanceof EditText)).setText("wrong");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Incorrect Master Password", ShadowToast.getTextOfLatestToast());
        // A wrong password must be followed by a new prompt, shown straight away, instead of
        // leaving the user with none.
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(prompt, again);
        assertTrue(again.isShowing());
        ((EditText) ButtonsTest.find(again.getWindow().getDecorView(), v -> v instanceof EditText)).setText(ButtonsTest.MASTER);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The correct password closes the prompt, and the identity check shows that no further
        // dialog was opened.
        assertFalse(again.isShowing());
        assertSame(again, ShadowDialog.getLatestDialog());
    }
}
