/*
 * Exercises Save Config from the main screen menu, which writes a text file named after the typed
 * name into the app's external files folder and lists that name in the navigation drawer. The
 * helpers make up one flow: openMain does the first start and closes the first-use dialogs, and
 * setUpButton fills a button through its long-press settings screen. saveConfig then answers the
 * name prompt, and drawer reads the drawer titles. The first test pins the file layout of 56
 * global lines followed by 21 lines per button. The second covers an empty name, a duplicate name
 * that must not overwrite the file, and Cancel.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Save Config. */
@RunWith(RobolectricTestRunner.class)
public class SaveConfigTest {

    /** First start, then the main screen with its first-use dialogs closed. */
    static ActivityController<MainActivity2> openMain() {
        // The master password secret1 is set before the activity is built, so setup finds a master
        // password already in place.
        TestSupport.firstStart("secret1");
        ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class).setup();
        TestSupport.idle();
        // Any first-use OK dialog is closed, so that later getLatestAlertDialog calls find the
        // save prompt and not that dialog.
        TestSupport.clickIfShowing("OK");
        return controller;
    }

    static void menu(MainActivity2 main, int id) {
        main.onOptionsItemSelected(new RoboMenuItem(id));
        TestSupport.idle();
    }

    /** Save Config, type the name, OK. */
    static void saveConfig(MainActivity2 main, String name) {
        menu(main, R.id.action_savesettings);
        // The name prompt is the newest alert dialog, and userInput is its text field.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.userInput)).setText(name);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    static List<String> drawer(MainActivity2 main) {
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        List<String> titles = new ArrayList<>();
        // Titles come back in menu order, so tests can compare the whole list, for example No Name
        // Entered followed by home.
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Long press on button n, fill its settings screen for 127.0.0.1 and save; the main screen resumes. */
    static void setUpButton(ActivityController<MainActivity2> controller, int n, int port, boolean confirm) {
        // Button n has view id 1000 + n. Its long press starts ButtonSettings, and that screen is
        // built from the intent taken from the shadow.
        controller.get().findViewById(1000 + n).performLongClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        ButtonSettings settings = Robolectric.buildActivity(ButtonSettings.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.PINGIP1)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.PORT)).setText(Integer.toString(port));
        ((EditText) settings.findViewById(R.id.USERNAME1)).setText("pi");
        ((EditText) settings.findViewById(R.id.PASSWORD1)).setText("pw");
        ((EditText) settings.findViewById(R.id.BTNTEXT)).setText("Lamp");
        ((EditText) settings.findViewById(R.id.COMMAND)).setText("uptime");
        ((CheckBox) settings.findViewById(R.id.showoutputcb)).performClick();
        // Each performClick flips a box from its current state, so showoutputcb is always toggled
        // and askforconfirmationcb only when confirm is true.
        if (confirm) {
            ((CheckBox) settings.findViewById(R.id.askforconfirmationcb)).performClick();
        }
        ((Spinner) settings.findViewById(R.id.colorspinner)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.buttonlabelspinner)).setSelection(1);
        // The save is called directly, and the pause and resume then let the main screen pick up
        // the saved button.
        settings.onclicksave(null);
        controller.pause().resume();
        TestSupport.idle();
    }

    @Test
    public void saveConfigWritesGlobalsAndButtonsAndListsItInDrawer() throws Exception {
        ActivityController<MainActivity2> controller = openMain();
        MainActivity2 main = controller.get();
        setUpButton(controller, 1, 2200, false);
        menu(main, R.id.action_addbutton);

        saveConfig(main, "home");

        assertEquals("Settings Saved", ShadowToast.getTextOfLatestToast());
        File folder = main.getExternalFilesDir(null);
        List<String> lines = Files.readAllLines(new File(folder, "home.txt").toPath());
        // 56 global lines plus 21 lines for each of the two buttons gives 98. Button 1 starts at
        // index 56 and button 2 at index 77, and the file ends at index 97.
        assertEquals(56 + 2 * 21, lines.size());
        assertEquals("Ver4-6+", lines.get(0));
        assertEquals(Arrays.asList("NumberOfTabs", "2", "OldNumberOfRows-NoLongerUsed"), lines.subList(3, 6));
        assertEquals("No Of Buttons Tab 4", lines.get(10));
        assertEquals("Spare Global Setting 4", lines.get(15));
        assertEquals(Arrays.asList("Raspberry SSH Lite", "not used", "Spare"), lines.subList(28, 31));
        assertEquals("Spare Setting 19", lines.get(42));
        assertEquals("Spare Setting 32", lines.get(55));
        assertEquals(Arrays.asList("Button 1 Setting", "127.0.0.1", "2200", "pi"), lines.subList(56, 60));
        // Index 60 holds the stored password. It must be neither the plain text pw nor empty, so
        // it is saved in transformed form.
        assertNotEquals("pw", lines.get(60));
        assertFalse(lines.get(60).isEmpty());
        // Indexes 61 to 76 are the rest of button 1, from the text Lamp and the command, through
        // the chosen Blue colour and label option, to four spare fields. Indexes 77 to 79 begin
        // button 2, which was added with an empty host and the default port 22.
        assertEquals(Arrays.asList("Lamp", "uptime", "true", "false", "false", "null", "Blue", "Add a Label",
                "", "1", "0", "", "Spare Button Setting 1", "Spare Button Setting 2", "Spare Button Setting 3",
                "Spare Button Setting 4", "Button 2 Setting", "", "22"), lines.subList(61, 80));
        assertEquals("Spare Button Setting 4", lines.get(97));

        // The save also leaves a known_hosts file beside the config file.
        assertTrue(new File(folder, "known_hosts").exists());
        // The drawer lists the saved name without its .txt suffix.
        assertEquals(Arrays.asList("home"), drawer(main));
    }

    @Test
    public void emptyNameExistingNameAndCancel() throws Exception {
        ActivityController<MainActivity2> controller = openMain();
        MainActivity2 main = controller.get();
        File folder = main.getExternalFilesDir(null);

        // An empty name is saved under the fixed name No Name Entered instead of being refused.
        saveConfig(main, "");
        assertTrue(new File(folder, "No Name Entered.txt").isFile());

        saveConfig(main, "home");
        // The bytes are kept to show that a second save under the same name leaves the file
        // untouched, even though a button was added in between.
        byte[] saved = Files.readAllBytes(new File(folder, "home.txt").toPath());
        menu(main, R.id.action_addbutton);
        saveConfig(main, "home");
        assertEquals("A save file with that name already exists. Operation cancelled.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(saved, Files.readAllBytes(new File(folder, "home.txt").toPath()));

        menu(main, R.id.action_savesettings);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.userInput)).setText("other");
        // Cancel writes no file and adds nothing to the drawer, so only the two earlier saves are
        // listed.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(new File(folder, "other.txt").exists());
        assertEquals(Arrays.asList("No Name Entered", "home"), drawer(main));
    }
}
