package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.support.ColorView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Appearance (colour picker, sizes, reset) and Themes. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceThemesTest {

    /** Main screen with three buttons: two rows at two per row. */
    private static ActivityController<MainActivity2> mainWithTwoRows() {
        TestSupport.firstStart("master1");
        ActivityController<MainActivity2> main = TestSupport.openMain();
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_addbutton));
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_addbutton));
        return main;
    }

    /** Opens the picker behind a colour button, touches its field at (x, y), presses OK or Cancel. */
    private static int pickColour(View colourButton, float x, float y, int which) {
        colourButton.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog && picker.isShowing());
        ColorView field = (ColorView) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
        field.layout(0, 0, 360, 500);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.getButton(which).performClick();
        TestSupport.idle();
        return field.getColor();
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static int drawableOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void appearanceIsStoredShownOnTheMainScreenAndReset() {
        ActivityController<MainActivity2> main = mainWithTwoRows();
        Appearance appearance = TestSupport.openFromMenu(main.get(), R.id.action_appearance, Appearance.class).get();
        SharedPreferences prefs = TestSupport.prefs();
        pickColour(appearance.findViewById(R.id.backgroundcolor), 30, 100, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.contains("BACKGROUNDCOLOR"));
        int[] buttons = {R.id.backgroundcolor, R.id.textcolor, R.id.labeltextcolor, R.id.linecolor};
        String[] keys = {"BACKGROUNDCOLOR", "TEXTCOLOR", "LABELTEXTCOLOR", "LINECOLOR"};
        int[] colours = new int[4];
        for (int i = 0; i < 4; i++) {
            colours[i] = pickColour(appearance.findViewById(buttons[i]), 40 + 80 * i, 150 + 50 * i, AlertDialog.BUTTON_POSITIVE);
            assertEquals(keys[i], colours[i], prefs.getInt(keys[i], -1));
            assertEquals(colours[i], background(appearance.findViewById(buttons[i])));
        }
        TestSupport.type(appearance, R.id.customapptitleet, "Garage Pi");
        appearance.findViewById(R.id.addspacebetweenrows).performClick();
        appearance.findViewById(R.id.addlinebetweenrows).performClick();
        ((NumberPicker) appearance.findViewById(R.id.labeltextsizenumberpicker)).setValue(20);
        ((NumberPicker) appearance.findViewById(R.id.buttontextsizenumberpicker)).setValue(18);
        ((NumberPicker) appearance.findViewById(R.id.outputtextsizenumberpicker)).setValue(5);
        appearance.appearanceclose(null);
        assertTrue(appearance.isFinishing());

        main.pause().resume();
        MainActivity2 screen = main.get();
        assertEquals("Garage Pi", screen.getSupportActionBar().getTitle().toString());
        assertEquals(colours[0], ((GradientDrawable) screen.findViewById(R.id.backgroundimageview).getBackground()).getColors()[0]);
        Button first = screen.findViewById(1001);
        assertEquals(colours[1], first.getCurrentTextColor());
        assertEquals(18f * screen.getResources().getDisplayMetrics().scaledDensity, first.getTextSize(), 0.01);
        assertEquals(colours[2], (int) screen.labelTextColor);
        assertEquals(20, (int) screen.labelTextSize);
        assertEquals(5, (int) screen.outputTextSize);
        TableLayout table = screen.findViewById(R.id.MainTableLayout);
        // gap, row, space, line, space, row
        assertEquals(6, table.getChildCount());
        assertEquals(colours[3], background(table.getChildAt(3)));

        Appearance again = TestSupport.openFromMenu(screen, R.id.action_appearance, Appearance.class).get();
        assertEquals(18, ((NumberPicker) again.findViewById(R.id.buttontextsizenumberpicker)).getValue());
        again.resetbuttonclick(null);
        assertTrue(TestSupport.clickIfShowing("YES"));
        for (String key : new String[]{"BACKGROUNDCOLOR", "TEXTCOLOR", "LABELTEXTCOLOR", "LINECOLOR", "CUSTOMTITLE",
                "ADDSPACEBETWEENROWS", "ADDLINEBETWEENROWS", "labeltextsize", "buttontextsize", "outputtextsize"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertEquals(14, ((NumberPicker) again.findViewById(R.id.buttontextsizenumberpicker)).getValue());
        main.pause().resume();
        assertEquals("Raspberry SSH", screen.getSupportActionBar().getTitle().toString());
        assertEquals(Color.WHITE, ((Button) screen.findViewById(1001)).getCurrentTextColor());
        assertEquals(3, table.getChildCount());
        main.pause();
    }

    @Test
    public void themePreviewFollowsTheSpinnerAndSaveRecoloursButtons() {
        ActivityController<MainActivity2> main = mainWithTwoRows();
        ButtonSettings second = TestSupport.buttonSettings(main.get(), 2);
        ((Spinner) second.findViewById(R.id.colorspinner)).setSelection(15);
        second.onclicksave(null);
        main.pause().resume();

        Themes themes = TestSupport.openFromMenu(main.get(), R.id.action_themes, Themes.class).get();
        Spinner chooser = themes.findViewById(R.id.themechooser);
        CheckBox box1 = themes.findViewById(R.id.button1checkbox);
        CheckBox box2 = themes.findViewById(R.id.button2checkbox);
        chooser.setSelection(1);
        TestSupport.idle();
        assertEquals(R.drawable.palettefuteristic, drawableOf(themes.findViewById(R.id.PaletteColour)));
        assertEquals(R.drawable.btn_custombluebutton, drawableOf(themes.findViewById(R.id.themebut2)));
        assertEquals("Convert all your button colours to Translucent Blue", box2.getText().toString());
        chooser.setSelection(3);
        TestSupport.idle();
        assertEquals("Purple", ((Button) themes.findViewById(R.id.themebut1)).getText().toString());
        box2.performClick();
        box1.performClick();
        assertFalse(box2.isChecked());
        themes.save(null);
        assertTrue(themes.isFinishing());
        SharedPreferences prefs = TestSupport.prefs();
        assertEquals(4, prefs.getInt("USEWALLPAPERNUMBER", 0));
        assertEquals(Color.parseColor("#FF934D"), prefs.getInt("LABELTEXTCOLOR", 0));
        assertEquals("Purple Invisible Purple", prefs.getString("BTNCOLOR1", "") + " "
                + prefs.getString("BTNCOLOR2", "") + " " + prefs.getString("BTNCOLOR3", ""));

        main.pause().resume();
        MainActivity2 screen = main.get();
        assertEquals(Color.parseColor("#2E223C"), screen.getWindow().getStatusBarColor());
        assertEquals(R.drawable.btn_purplebutton, drawableOf(screen.findViewById(1001)));
        assertEquals(Color.parseColor("#A86034"), background(((TableLayout) screen.findViewById(R.id.MainTableLayout)).getChildAt(3)));

        themes = TestSupport.openFromMenu(screen, R.id.action_themes, Themes.class).get();
        ((Spinner) themes.findViewById(R.id.themechooser)).setSelection(4);
        TestSupport.idle();
        themes.findViewById(R.id.button2checkbox).performClick();
        themes.save(null);
        assertEquals("Purple", prefs.getString("BTNCOLOR1", ""));
        main.pause().resume();
        assertEquals(Color.parseColor("#BDCEDE"), screen.getWindow().getStatusBarColor());
        main.pause();
    }
}
