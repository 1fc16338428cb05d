/*
 * Lets the user edit the display options kept in the shared preferences file natsappsettings:
 * colours, a custom title, row spacing, separator lines and three text sizes. onResume reads each
 * key and falls back to a built-in default when the key is absent, then pushes the values into the
 * buttons, checkboxes, title field and number pickers. The colour buttons open a
 * ColorPickerDialog, and both checkboxes write their value as soon as they are clicked. The title
 * and text sizes are written only when appearanceclose runs. The reset dialog removes the keys and
 * puts the same defaults back on screen, so the defaults here and in onResume must stay in step.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

public class Appearance extends AppCompatActivity {

    /**
     * These hold values read in onResume and are only used to fill the widgets; they are never
     * written back, because each change goes straight to preferences.
     */
    Integer bgcolour;
    Integer textcolour;
    Integer labeltextcolour;
    String customtitle;
    Boolean addspacebetweenrows;
    Boolean addlinebetweenrows;
    Integer linecolour;

    /**
     * Opened in onCreate, so it is ready before onResume and before any click handler reads or
     * edits it.
     */
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appearance);
        preferences = getSharedPreferences("natsappsettings", MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();


        // Every setting follows the same pattern: use the stored value if the key exists,
        // otherwise the default, which is repeated in the get call so both paths agree. An absent
        // or removed CUSTOMTITLE shows as an empty title field.
        if (preferences.contains("CUSTOMTITLE")) {
            customtitle = preferences.getString("CUSTOMTITLE", "");
        } else {
            customtitle = "";
        }

        if (preferences.contains("TEXTCOLOR")) {
            textcolour = preferences.getInt("TEXTCOLOR", Color.parseColor("#FFFFFF"));
        } else {
            textcolour = Color.parseColor("#FFFFFF");
        }
        if (preferences.contains("LABELTEXTCOLOR")) {
            labeltextcolour = preferences.getInt("LABELTEXTCOLOR", Color.parseColor("#FFFFFF"));
        } else {
            labeltextcolour = Color.parseColor("#FFFFFF");
        }


        if (preferences.contains("BACKGROUNDCOLOR")) {
            bgcolour = preferences.getInt("BACKGROUNDCOLOR", Color.parseColor("#630815"));
        } else {
            bgcolour = Color.parseColor("#630815");
        }

        if (preferences.contains("ADDSPACEBETWEENROWS")) {
            addspacebetweenrows = preferences.getBoolean("ADDSPACEBETWEENROWS", false);
        } else {
            addspacebetweenrows = false;
        }

        if (preferences.contains("ADDLINEBETWEENROWS")) {
            addlinebetweenrows = preferences.getBoolean("ADDLINEBETWEENROWS", false);
        } else {
            addlinebetweenrows = false;
        }

        if (preferences.contains("LINECOLOR")) {
            linecolour = preferences.getInt("LINECOLOR", Color.parseColor("#A01928"));
        } else {
            linecolour = Color.parseColor("#A01928");
        }



        EditText etcustomtitle = findViewById(R.id.customapptitleet);

        etcustomtitle.setText(customtitle);

        // Each colour button shows the current colour as its background, with fixed grey text, so
        // the label colour does not change with the picked colour.
        Button bgcb = findViewById(R.id.backgroundcolor);
        bgcb.setBackgroundColor(bgcolour);
        bgcb.setTextColor(Color.parseColor("#C0C0C0"));

        Button textcb = findViewById(R.id.textcolor);
        textcb.setBackgroundColor(textcolour);
        textcb.setTextColor(Color.parseColor("#C0C0C0"));

        Button labeltextcb = findViewById(R.id.labeltextcolor);
        labeltextcb.setBackgroundColor(labeltextcolour);
        labeltextcb.setTextColor(Color.parseColor("#C0C0C0"));

        // Reset and close use fixed colours that no setting changes.
        Button resetcb = findViewById(R.id.resetcolor);
        resetcb.setBackgroundColor(Color.parseColor("#404040"));
        resetcb.setTextColor(Color.parseColor("#C0C0C0"));

        Button closeb = findViewById(R.id.appearanceclose);
        closeb.setBackgroundColor(Color.parseColor("#404040"));
        closeb.setTextColor(Color.parseColor("#C0C0C0"));


        CheckBox cb = findViewById(R.id.addspacebetweenrows);
        cb.setChecked(addspacebetweenrows);

        // The cb variable is reused for the second checkbox; the two boxes map to separate keys.
        cb = findViewById(R.id.addlinebetweenrows);
        cb.setChecked(addlinebetweenrows);

        Button linecb = findViewById(R.id.linecolor);
        linecb.setBackgroundColor(linecolour);
        linecb.setTextColor(Color.parseColor("#C0C0C0"));

        // Label and button sizes are stored as the picker value itself, limited to 6 through 30,
        // with defaults of 16 and 14.
        NumberPicker np = findViewById(R.id.labeltextsizenumberpicker);
        np.setMinValue(6);
        np.setMaxValue(30);
        if (preferences.contains("labeltextsize")) {
            np.setValue(preferences.getInt("labeltextsize", 16));
        } else {
            np.setValue(16);
        }

        np = findViewById(R.id.buttontextsizenumberpicker);
        np.setMinValue(6);
        np.setMaxValue(30);
        if (preferences.contains("buttontextsize")) {
            np.setValue(preferences.getInt("buttontextsize", 14));
        } else {
            np.setValue(14);
        }

        // The output size picker stores an index, not a size: values 1 to 26 select entries 0 to
        // 25 of outputTextSizes, and the 26 labels cover that range exactly. For example, a stored
        // 1 shows "0", 2 shows "6" and 26 shows "30".
        np = findViewById(R.id.outputtextsizenumberpicker);
        np.setMinValue(1);
        np.setMaxValue(26);
        String[] outputTextSizes = new String[]{"0", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30"};
        np.setDisplayedValues(outputTextSizes);
        if (preferences.contains("outputtextsize")) {
            np.setValue(preferences.getInt("outputtextsize", 1));
        } else {
            np.setValue(1);
        }


    }


    /**
     * Runs on each checkbox click and commits the box's new state at once, so the state is kept
     * even if the screen is left without appearanceclose.
     */
    public void addspaceclick(View v) {
        CompoundButton cb = findViewById(R.id.addspacebetweenrows);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ADDSPACEBETWEENROWS", cb.isChecked());
        editor.commit();
    }

    /**
     * Same as addspaceclick, for the ADDLINEBETWEENROWS key.
     */
    public void addlineclick(View v) {
        CompoundButton cb = findViewById(R.id.addlinebetweenrows);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ADDLINEBETWEENROWS", cb.isChecked());
        editor.commit();
    }


    /**
     * Saves the fields that are not saved when they change. An empty title removes CUSTOMTITLE
     * instead of storing an empty string. The three pickers store their raw values, which for
     * output size is the index and not the shown size. The same editor is committed after each
     * put, and then the activity finishes.
     */
    public void appearanceclose(View v) {
        String titleText = ((EditText) findViewById(R.id.customapptitleet)).getText().toString();
        SharedPreferences.Editor editor = preferences.edit();
        if (titleText.length() > 0) {
            editor.putString("CUSTOMTITLE", titleText);
        }else {
            editor.remove("CUSTOMTITLE");
        }
        editor.commit();
        NumberPicker np = findViewById(R.id.labeltextsizenumberpicker);
        Integer labeltextsize = np.getValue();
         np = findViewById(R.id.buttontextsizenumberpicker);
        Integer buttontextsize = np.getValue();
         np = findViewById(R.id.outputtextsizenumberpicker);
        Integer outputtextsize = np.getValue();
        editor.putInt("labeltextsize", labeltextsize);
        editor.commit();
        editor.putInt("buttontextsize", buttontextsize);
        editor.commit();
        editor.putInt("outputtextsize", outputtextsize);
        editor.commit();
        finish();
    }

    public void labeltextcolorclick(View v) {
        // The listener updates the button background and commits the colour in the same callback,
        // so the screen and the stored value match.
        ColorPickerDialog cpd = new ColorPickerDialog(Appearance.this, -1, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                Button cb = findViewById(R.id.labeltextcolor);
                cb.setBackgroundColor(color);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("LABELTEXTCOLOR", color);
                editor.commit();
            }
        });
        cpd.show();
    }

    public void textcolorclick(View v) {
        // Same flow as labeltextcolorclick, for the TEXTCOLOR key.
        ColorPickerDialog cpd = new ColorPickerDialog(Appearance.this, -1, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                Button cb = findViewById(R.id.textcolor);
                cb.setBackgroundColor(color);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("TEXTCOLOR", color);
                editor.commit();
            }
        });
        cpd.show();
    }

    public void backgroundcolorclick(View v) {
        ColorPickerDialog cpd = new ColorPickerDialog(Appearance.this, -1, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                Button cb = findViewById(R.id.backgroundcolor);
                cb.setBackgroundColor(color);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("BACKGROUNDCOLOR", color);
                // Choosing a background colour also removes USEWALLPAPERNUMBER in the same commit,
                // as the reset does.
                editor.remove("USEWALLPAPERNUMBER");
                editor.commit();
            }
        });
        cpd.show();
    }

    /**
     * Same flow as labeltextcolorclick, for the LINECOLOR key.
     */
    public void linecolorclick(View v) {
        ColorPickerDialog cpd = new ColorPickerDialog(Appearance.this, -1, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                Button cb = findViewById(R.id.linecolor);
                cb.setBackgroundColor(color);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("LINECOLOR", color);
                editor.commit();
            }
        });
        cpd.show();
    }

    /**
     * Asks for confirmation before changing anything: only YES touches preferences, and NO just
     * closes the dialog.
     */
    public void resetbuttonclick(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(Appearance.this);
        builder.setTitle("Reset All Options");
        // Set the message show for the Alert time
        builder.setMessage("Are you sure you want to reset all options to defaults?");
        // Set a positive button and its click listener on alert dialog
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do something when user press the positive button
                SharedPreferences.Editor editor = preferences.edit();

                // Removes every appearance key, including USEACTIONBARNO, USEWALLPAPERNUMBER and
                // SHOWACTIONBARICON, which have no widget on this screen, so each key is absent
                // afterwards and onResume falls back to its defaults.
                editor.remove("USEACTIONBARNO");
                editor.remove("BACKGROUNDCOLOR");
                editor.remove("USEWALLPAPERNUMBER");
                editor.remove("TEXTCOLOR");
                editor.remove("LABELTEXTCOLOR");
                editor.remove("CUSTOMTITLE");
                editor.remove("SHOWACTIONBARICON");
                editor.remove("ADDSPACEBETWEENROWS");
                editor.remove("ADDLINEBETWEENROWS");
                editor.remove("LINECOLOR");
                editor.remove("labeltextsize");
                editor.remove("buttontextsize");
                editor.remove("outputtextsize");

                editor.commit();

                // Removing keys does not refresh the screen, so each widget is set by hand to the
                // same default onResume would use; output size 1 shows as "0".
                Button bgcb = findViewById(R.id.backgroundcolor);
                bgcb.setBackgroundColor(Color.parseColor("#630815"));
                bgcb.setTextColor(Color.parseColor("#C0C0C0"));

                Button textcb = findViewById(R.id.textcolor);
                textcb.setBackgroundColor(Color.parseColor("#FFFFFF"));
                textcb.setTextColor(Color.parseColor("#C0C0C0"));

                Button labeltextcb = findViewById(R.id.labeltextcolor);
                labeltextcb.setBackgroundColor(Color.parseColor("#FFFFFF"));
                labeltextcb.setTextColor(Color.parseColor("#C0C0C0"));

                EditText titleField = findViewById(R.id.customapptitleet);
                titleField.setText("");

                CheckBox cb = findViewById(R.id.addspacebetweenrows);
                cb.setChecked(false);
                cb = findViewById(R.id.addlinebetweenrows);
                cb.setChecked(false);

                Button linecb = findViewById(R.id.linecolor);
                linecb.setBackgroundColor(Color.parseColor("#A01928"));
                linecb.setTextColor(Color.parseColor("#C0C0C0"));

                NumberPicker np = findViewById(R.id.labeltextsizenumberpicker);
                np.setValue(16);

                np = findViewById(R.id.buttontextsizenumberpicker);
                np.setValue(14);

                np = findViewById(R.id.outputtextsizenumberpicker);
                np.setValue(1);

                // Dismissed only after the commit and the widget updates, so the screen already
                // shows the defaults when the dialog closes.
                dialog.dismiss();
            }
        });
        // Set a negative button and its click listener on alert dialog
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Finally, make the alert dialog using builder
        AlertDialog dialog = builder.create();

        // Display the alert dialog on app interface
        dialog.show();


    }
}
