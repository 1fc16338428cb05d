/*
 * Configuration screen shown when an app widget is placed; it lets the user pick which button
 * number the widget is linked to and stores that link in the natsappsettings preferences. onCreate
 * reads the widget id from the launching intent, sizes a NumberPicker to the stored
 * NumberOfButtons and shows an explanatory dialog. The add button's listener saves the link, asks
 * RaspSSHWidget to redraw, and returns RESULT_OK with the same widget id. The static helpers give
 * other classes access to the per-widget keys, each built by appending the widget id.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * The configuration screen for the {@link RaspSSHWidget RaspSSHWidget} AppWidget.
 */
public class RaspSSHWidgetConfigureActivity extends Activity {

    SharedPreferences prefs;

    /**
     * Deletes the appwidget_<id> text entry; apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    static void removeWidgetText(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE).edit();
        prefs.remove("appwidget_" + appWidgetId);
        prefs.apply();
    }

    /**
     * Stores the chosen button under Widget<id>Link and resets IsWidgetAlreadyRunning<id> to
     * false, so a freshly configured widget starts as not running; e.g. widget 42 linked to button
     * 3 writes Widget42Link = 3.
     */
    static void saveWidgetLink(Context context, int appWidgetId, int buttonNum) {
        SharedPreferences prefs = context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsedit;
        prefsedit = prefs.edit();
        prefsedit.putInt("Widget" + Integer.toString(appWidgetId) + "Link", buttonNum);
        prefsedit.putBoolean("IsWidgetAlreadyRunning" + Integer.toString(appWidgetId), false);
        //  And last but not least, we need to save it.
        prefsedit.apply();
    }

    /**
     * Returns the stored text, or an empty string when none was saved, so callers never receive
     * null.
     */
    static String getWidgetText(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
        String titleValue = prefs.getString("appwidget_" + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return "";
        }
    }

    Integer buttonCount = 1;

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate finds a real id in the intent extras.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    EditText widgetText;

    View.OnClickListener addButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = RaspSSHWidgetConfigureActivity.this;

            NumberPicker np = findViewById(R.id.numberPicker);
            // The picker value lies between 1 and the stored button count, matching the one-based
            // numbering of the button lists.
            saveWidgetLink(context, widgetId, np.getValue());

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RaspSSHWidget.updateWidget(context, appWidgetManager, widgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The host keeps the widget only when it receives RESULT_OK carrying this widget id.
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    public RaspSSHWidgetConfigureActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.rasp_sshwidget_configure);
        widgetText = findViewById(R.id.appwidget_text);
        findViewById(R.id.add_button).setOnClickListener(addButtonListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Finishing here leaves the RESULT_CANCELED set above, so the host discards the
            // placement.
            finish();
            return;
        }

        widgetText.setText(getWidgetText(RaspSSHWidgetConfigureActivity.this, widgetId));

        prefs = getSharedPreferences("natsappsettings", MODE_PRIVATE);
        // Without a stored count the picker offers only button 1.
        if (prefs.contains("NumberOfButtons")) {
            buttonCount = prefs.getInt("NumberOfButtons", 1);
        } else {
            buttonCount = 1;
        }

        int intcount = buttonCount;
        NumberPicker np = findViewById(R.id.numberPicker);
        // NumberPicker needs at least max - min + 1 labels; with buttonCount 5 the array holds "1"
        // to "5" for values 1 to 5.
        String[] buttonarray = new String[intcount];
        for (int i = 0; i < intcount; i++) {
            buttonarray[i] = Integer.toString(i + 1);
        }
        np.setMinValue(1);
        np.setMaxValue(intcount);
        np.setWrapSelectorWheel(false);
        np.setDisplayedValues(buttonarray);
        np.setValue(1);

        // Shown every time the screen opens; its single button only closes the dialog and leaves
        // the picker for the user.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Widget Information")
                .setMessage("Widgets are linked to a button number. This link is permanent for the life of the widget. For example - if you link a widget to button 1, the widget will execute the command associated with button 1. If you change the command associated with button 1 the change will be reflected when you press the widget. If you reorder buttons (for example, you switch button 1 and 2 around) or load a new config file the widget will re-link itself to the new button 1.\n\nText and Colours - widgets will mirror the text and colour of the linked button. Loading new config files will automatically update widgets. If you change the button text or colours of the current layout, widgets will update automatically (can take up to an hour due to Android power saving settings) or you can force an update from the app menu.")
                .setNegativeButton("I Understand", null)
                .show();

    }
}
