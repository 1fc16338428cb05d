/*
 * Sets up buttons through the real settings screens, then places widgets through Robolectric's
 * widget manager and the configure screen a home screen would open, and checks both what is stored
 * and the widget views drawn. saveButton and configure build their screens from the same intents
 * the app receives, so those extras decide which button and widget are affected.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static uk.co.ralralia.raspberrysshlite.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placing a widget and linking it to a button. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Adds buttons from the main screen's menu. */
    static void addButtons(int count) {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        for (int i = 0; i < count; i++) {
            // Each selection on the same screen adds one more button.
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_addbutton));
        }
    }

    /** Fills in and saves a button's settings screen (opened as a long press opens it). */
    static void saveButton(int n, String host, int port, String password, String text, String command, int colour) {
        // The extra carries the view id 1000 + n, as a long press on button n would.
        ButtonSettings s = Robolectric.buildActivity(ButtonSettings.class,
                new Intent(app(), ButtonSettings.class).putExtra("thebuttonnumber", 1000 + n)).setup().get();
        ((EditText) s.findViewById(R.id.PINGIP1)).setText(host);
        ((EditText) s.findViewById(R.id.PORT)).setText(String.valueOf(port));
        ((EditText) s.findViewById(R.id.USERNAME1)).setText("pi");
        ((EditText) s.findViewById(R.id.PASSWORD1)).setText(password);
        ((EditText) s.findViewById(R.id.BTNTEXT)).setText(text);
        ((EditText) s.findViewById(R.id.COMMAND)).setText(command);
        CheckBox output = s.findViewById(R.id.showoutputcb);
        // performClick toggles, so it is clicked only when unticked, leaving output on either way.
        if (!output.isChecked()) {
            output.performClick();
        }
        ((Spinner) s.findViewById(R.id.colorspinner)).setSelection(colour);
        s.onclicksave(null);
    }

    /** Places a widget, then links it on the configure screen the home screen opens. */
    static int placeWidget(int button) {
        // Registers a new widget id for RaspSSHWidget with its layout, as a home screen would when
        // placing it.
        int id = widgets().createWidget(RaspSSHWidget.class, R.layout.rasp_sshwidget);
        RaspSSHWidgetConfigureActivity c = configure(id);
        ((NumberPicker) c.findViewById(R.id.numberPicker)).setValue(button);
        c.findViewById(R.id.add_button).performClick();
        // A configure screen must return OK with the same widget id and finish, else the home
        // screen drops the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(id, shadowOf(c).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(c.isFinishing());
        return id;
    }

    static RaspSSHWidgetConfigureActivity configure(int id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app(), RaspSSHWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RaspSSHWidgetConfigureActivity c = Robolectric.buildActivity(RaspSSHWidgetConfigureActivity.class, intent).setup().get();
        // Dismisses an I Understand notice if the screen shows one.
        TestSupport.clickIfShowing("I Understand");
        return c;
    }

    static View widgetButton(int id) {
        // getViewFor gives the view the widget manager last drew for this id.
        return widgets().getViewFor(id).findViewById(R.id.widgetbutton);
    }

    @Test
    public void configureLinksWidgetToChosenButtonAndShowsItsTextAndColour() {
        TestSupport.firstStart("master1");
        // After firstStart one add gives two buttons, so the picker must span exactly 1 to 2 with
        // labels 1 and 2.
        addButtons(1);
        saveButton(1, "127.0.0.1", 22, "pw", "Lamp", "true", 14);
        saveButton(2, "127.0.0.1", 22, "pw", "Fan", "true", 1);

        int id = widgets().createWidget(RaspSSHWidget.class, R.layout.rasp_sshwidget);
        NumberPicker picker = configure(id).findViewById(R.id.numberPicker);
        assertEquals(1, picker.getMinValue());
        assertEquals(2, picker.getMaxValue());
        assertArrayEquals(new String[]{"1", "2"}, picker.getDisplayedValues());

        int fan = placeWidget(2);
        // The link is stored as Widget<id>Link, so widget 7 reads Widget7Link; the default 0 makes
        // a missing link fail.
        assertEquals(2, prefs().getInt("Widget" + fan + "Link", 0));
        TextView fanButton = (TextView) widgetButton(fan);
        assertEquals("Fan", fanButton.getText().toString());
        // Colour choice 1 is expected to draw the bluebutton background with no widgettv view,
        // while choice 14 below shows widgettv filled with a plain colour.
        assertEquals(R.drawable.btn_bluebutton, shadowOf(fanButton.getBackground()).getCreatedFromResId());
        assertNull(widgets().getViewFor(fan).findViewById(R.id.widgettv));

        int lamp = placeWidget(1);
        assertEquals("Lamp", ((TextView) widgetButton(lamp)).getText().toString());
        View custom = widgets().getViewFor(lamp).findViewById(R.id.widgettv);
        assertEquals(Color.parseColor("#D6D7D7"), ((ColorDrawable) custom.getBackground()).getColor());

        // Opened without a widget id, the screen must finish at once with RESULT_CANCELED.
        RaspSSHWidgetConfigureActivity noId = Robolectric.buildActivity(RaspSSHWidgetConfigureActivity.class).setup().get();
        assertTrue(noId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
    }
}
