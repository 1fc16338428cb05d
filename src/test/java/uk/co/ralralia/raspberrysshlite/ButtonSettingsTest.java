package uk.co.ralralia.raspberrysshlite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.ralralia.raspberrysshlite.ButtonsTest.assertButton;
import static uk.co.ralralia.raspberrysshlite.ButtonsTest.find;
import static uk.co.ralralia.raspberrysshlite.ButtonsTest.label;
import static uk.co.ralralia.raspberrysshlite.ButtonsTest.seed;
import static uk.co.ralralia.raspberrysshlite.TestSupport.prefs;
import static uk.co.ralralia.raspberrysshlite.TestSupport.type;

/** The button settings screen opened by a long press. */
@RunWith(RobolectricTestRunner.class)
public class ButtonSettingsTest {

    @Before
    public void setUp() {
        TestSupport.firstStart(ButtonsTest.MASTER);
    }

    private static ButtonSettings settings(int viewId) {
        Intent intent = new Intent().putExtra("thebuttonnumber", viewId);
        return Robolectric.buildActivity(ButtonSettings.class, intent).setup().get();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lists the showing file chooser's entries and taps the named one. */
    private static List<String> chooseFile(String name) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getItemAtPosition(i));
        }
        int index = names.indexOf(name);
        list.performItemClick(null, index, index);
        return names;
    }

    private static File folder(ButtonSettings s, String name) {
        return new File(s.getExternalFilesDir(null), name);
    }

    @Test
    public void longPressOpensSettingsThatSaveAndShowEveryFieldWithChosenFiles() throws Exception {
        MainActivity2 main = ButtonsTest.openMain();
        main.findViewById(1001).performLongClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ButtonSettings.class.getName(), opened.getComponent().getClassName());
        ButtonSettings s = Robolectric.buildActivity(ButtonSettings.class, opened).setup().get();
        assertEquals("Button 1 Settings", text(s, R.id.generalheader));

        int[] fields = {R.id.PINGIP1, R.id.PORT, R.id.USERNAME1, R.id.PASSWORD1, R.id.BTNTEXT, R.id.COMMAND, R.id.statusbartextET};
        String[] typed = {"127.0.0.1", "2200", "pi", "secretpw", "Lamp", "uptime", "Kitchen"};
        for (int i = 0; i < fields.length; i++) {
            type(s, fields[i], typed[i]);
        }
        s.findViewById(R.id.showoutputcb).performClick();
        s.findViewById(R.id.askforconfirmationcb).performClick();
        File keys = folder(s, "keyfiles");
        new FileOutputStream(new File(keys, "b_key")).close();
        new FileOutputStream(new File(keys, "a_key")).close();
        new File(keys, "sub").mkdir();
        s.findViewById(R.id.usersakeycheckbox).performClick();
        s.findViewById(R.id.browseforrsakeybutton).performClick();
        assertEquals(Arrays.asList("a_key", "b_key"), chooseFile("b_key"));
        ((Spinner) s.findViewById(R.id.buttonlabelspinner)).setSelection(1);
        ((Spinner) s.findViewById(R.id.buttonimagespinner)).setSelection(1);
        s.findViewById(R.id.pickcustomcolor).performClick();
        TestSupport.idle();
        int colour = ButtonsTest.touchColourAndOk(0.7f, 0.6f);
        assertEquals(14, ((Spinner) s.findViewById(R.id.colorspinner)).getSelectedItemPosition());
        String picture = folder(s, "pictures").list()[0];
        s.selectanimage(null);
        chooseFile(picture);
        assertEquals("Current Image File: " + picture, text(s, R.id.buttonimagefilename));
        s.onclicksave(null);
        assertTrue(s.isFinishing());

        SharedPreferences p = prefs();
        String hex = String.format("#%06X", 0xFFFFFF & colour);
        assertEquals("Custom:" + hex, p.getString("BTNCOLOR1", null));
        assertEquals("secretpw", ButtonsTest.decrypt(p.getString("PASSWORD1", null)));
        assertEquals("Add a Label", p.getString("ADDASTATUSBAR1", null));
        assertEquals(new File(folder(s, "pictures"), picture).getPath(), p.getString("BUTTONIMAGEPATH1", null));
        assertEquals(1, p.getInt("THEBUTTONTYPE1", 0));
        assertEquals(new File(keys, "b_key").getPath(), p.getString("RSAKEYPATH1", null));

        ButtonSettings again = settings(1001);
        for (int i = 0; i < fields.length; i++) {
            assertEquals(typed[i], text(again, fields[i]));
        }
        for (int box : new int[]{R.id.showoutputcb, R.id.askforconfirmationcb, R.id.usersakeycheckbox}) {
            assertTrue(((CheckBox) again.findViewById(box)).isChecked());
        }
        assertEquals(Arrays.asList(14, 1, 1), Arrays.asList(((Spinner) again.findViewById(R.id.colorspinner)).getSelectedItemPosition(),
                ((Spinner) again.findViewById(R.id.buttonlabelspinner)).getSelectedItemPosition(),
                ((Spinner) again.findViewById(R.id.buttonimagespinner)).getSelectedItemPosition()));
        assertEquals("Current Image File: " + picture, text(again, R.id.buttonimagefilename));

        main = ButtonsTest.openMain();
        Button b = main.findViewById(1001);
        assertEquals("Lamp", b.getText().toString());
        assertEquals(0xFF000000 | colour, ((GradientDrawable) b.getBackground()).getColor().getDefaultColor());
        assertNotNull(b.getCompoundDrawablesRelative()[0]);
        assertNotNull(label(main.findViewById(R.id.MainTableLayout), " Kitchen"));
    }

    @Test
    public void wolButtonStoresTypeAndMacWithoutSeparators() {
        ButtonSettings s = settings(1001);
        s.findViewById(R.id.usebuttonforwol).performClick();
        assertEquals("WOL Button", text(s, R.id.buttontype));
        assertEquals("9", text(s, R.id.PORT));
        assertEquals(View.GONE, s.findViewById(R.id.USERNAME1).getVisibility());
        type(s, R.id.PINGIP1, "127.0.0.1");
        type(s, R.id.COMMAND, "00:1a:2b:3c:4d:5e");
        type(s, R.id.BTNTEXT, "Wake");
        s.onclicksave(null);
        assertEquals(2, prefs().getInt("THEBUTTONTYPE1", 0));
        assertEquals("001a2b3c4d5e", prefs().getString("COMMANDONE1", null));
        assertEquals("9", prefs().getString("PORT1", null));

        ButtonSettings again = settings(1001);
        assertTrue(((CheckBox) again.findViewById(R.id.usebuttonforwol)).isChecked());
        assertEquals("WOL Button", text(again, R.id.buttontype));
        assertEquals("001a2b3c4d5e", text(again, R.id.COMMAND));
    }

    @Test
    public void cloneDeleteAndMoveCarryEverySetting() throws Exception {
        settings(1001).deleteanentry(null);
        assertTrue(TestSupport.clickIfShowing("Yes"));
        assertEquals("The first button cannot be deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getInt("NumberOfButtons", 1));

        SharedPreferences.Editor e = prefs().edit().putInt("NumberOfButtons", 3);
        seed(e, 1, "A", false);
        seed(e, 2, "B", true);
        seed(e, 3, "C", false);
        e.commit();

        ButtonSettings s = settings(1002);
        s.moveup(null);
        assertEquals("Button 3 Settings", text(s, R.id.generalheader));
        assertButton(3, "B", true);
        assertButton(2, "C", false);
        s.moveup(null);
        assertEquals("Button is now the last button in the list and cannot be moved further.", ShadowToast.getTextOfLatestToast());
        s.movedown(null);
        s.movedown(null);
        assertEquals("Button 1 Settings", text(s, R.id.generalheader));
        s.movedown(null);
        assertEquals("Button is now in position one and cannot be moved further down the list.", ShadowToast.getTextOfLatestToast());
        assertButton(1, "B", true);
        assertButton(2, "A", false);
        assertButton(3, "C", false);
        type(s, R.id.BTNTEXT, "Moved");
        s.onclicksave(null);
        assertEquals("Moved", prefs().getString("BTNTEXT1", null));

        settings(1001).deleteanentry(null);
        assertTrue(TestSupport.clickIfShowing("Yes"));
        assertEquals(2, prefs().getInt("NumberOfButtons", 0));
        assertButton(1, "A", false);
        assertButton(2, "C", false);
        assertFalse(prefs().contains("PINGIP3"));

        settings(1002).duplicatebutton(null);
        assertEquals("Button Cloned.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, prefs().getInt("NumberOfButtons", 0));
        assertButton(3, "C", false);

        prefs().edit().putInt("NumberOfButtons", 200).commit();
        settings(1001).duplicatebutton(null);
        assertEquals("Max Number of 200 Buttons Reached", ShadowToast.getTextOfLatestToast());
        assertEquals(200, prefs().getInt("NumberOfButtons", 0));
    }

    @Test
    public void clearLabelStaysClearWhenSavedAndShowsTransparent() {
        prefs().edit().putString("ADDASTATUSBAR1", "Add a Clear Label").putString("STATUSBARLABEL1", "Hall").commit();
        ButtonSettings s = settings(1001);
        assertEquals(2, ((Spinner) s.findViewById(R.id.buttonlabelspinner)).getSelectedItemPosition());
        s.onclicksave(null);
        assertEquals("Add a Clear Label", prefs().getString("ADDASTATUSBAR1", null));

        MainActivity2 main = ButtonsTest.openMain();
        TextView label = label(main.findViewById(R.id.MainTableLayout), " Hall");
        assertEquals(0x00FFFFFF, ((ColorDrawable) label.getBackground()).getColor());
    }

    @Test
    public void largeImageIsRefusedAndGridShowsEachImageMode() throws Exception {
        ButtonSettings s = settings(1001);
        try (FileOutputStream out = new FileOutputStream(new File(folder(s, "pictures"), "big.png"))) {
            out.write(new byte[100 * 1024]);
        }
        s.selectanimage(null);
        chooseFile("big.png");
        assertEquals("100KB file size is too big. Try something smaller than 100 Kilobytes ", ShadowToast.getTextOfLatestToast());
        assertEquals("Current Image File: none", text(s, R.id.buttonimagefilename));

        String picture = new File(folder(s, "pictures"), s.getAssets().list("examplebuttonimages")[0]).getPath();
        SharedPreferences.Editor e = prefs().edit().putInt("NumberOfButtons", 3);
        for (int n = 1; n <= 3; n++) {
            e.putString("BTNTEXT" + n, "T" + n).putInt("BUTTONIMAGESTATE" + n, n).putString("BUTTONIMAGEPATH" + n, picture);
        }
        e.commit();
        MainActivity2 main = ButtonsTest.openMain();
        String[] shown = new String[3];
        for (int n = 1; n <= 3; n++) {
            Button b = main.findViewById(1000 + n);
            shown[n - 1] = b.getText() + Arrays.toString(Arrays.stream(b.getCompoundDrawablesRelative()).map(d -> d != null).toArray());
        }
        assertEquals("[T1[true, false, false, false], T2[false, false, true, false], [false, true, false, false]]", Arrays.toString(shown));
    }
}
