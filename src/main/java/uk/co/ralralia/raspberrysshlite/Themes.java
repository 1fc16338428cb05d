/*
 * Lets the user pick a theme from a spinner, previews it, and on save writes the theme's colours
 * and flags to the natsappsettings shared preferences before closing. The switches handle
 * Raspberry, Futuristic, Clean, Darkish and Simple. Selecting an item calls applyTheme, which
 * swaps the palette panel and the two sample buttons and relabels the two checkboxes. The checkbox
 * click handlers keep the two boxes from both being ticked by a click. save reads the spinner
 * again and commits the theme values. Then, if a box is ticked, it rewrites the stored colour name
 * of each numbered button to that option's colour.
 */
package uk.co.ralralia.raspberrysshlite;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Themes extends AppCompatActivity {
    // Skips the spinner's first selection callback after the layout is created
    Boolean ignoreSelection;

    /**
     * Ticking box 1 always clears box 2, but unticking it leaves box 2 as it is, so both boxes can
     * end up unticked.
     */
    public void checkbox1click(View v){
        CheckBox checkbox1 = findViewById(R.id.button1checkbox);
        CheckBox checkbox2 = findViewById(R.id.button2checkbox);
        if (checkbox1.isChecked()){
            checkbox2.setChecked(false);

        }
    }

    /**
     * Mirror of checkbox1click with the roles of the two boxes swapped.
     */
    public void checkbox2click(View v){
        CheckBox checkbox1 = findViewById(R.id.button1checkbox);
        CheckBox checkbox2 = findViewById(R.id.button2checkbox);
        if (checkbox2.isChecked()){
            checkbox1.setChecked(false);

        }
    }

    /**
     * Must run only after onCreate has set ignoreSelection: comparing the Boolean with true
     * unboxes it, and a null would throw. Every later call looks up the views again and rebuilds
     * the preview from the spinner's current item.
     */
    public void applyTheme(){
        if (ignoreSelection == true){
            // Clearing the flag means only that first callback is skipped.
            ignoreSelection = false;
        }else{
            Spinner spinner = findViewById(R.id.themechooser);
            String selection = spinner.getSelectedItem().toString();

            TextView colourPanel = findViewById(R.id.PaletteColour);
            Button btn1 = findViewById(R.id.themebut1);
            Button btn2 = findViewById(R.id.themebut2);
            CheckBox checkbox1 = findViewById(R.id.button1checkbox);
            CheckBox checkbox2 = findViewById(R.id.button2checkbox);
            String btn1c = "";
            String btn2c = "";

            switch (selection){
                // The default label sits directly above the Raspberry label with no break between
                // them, so any unrecognised item previews as Raspberry.
                default:
                case "Raspberry":
                    colourPanel.setBackgroundResource(R.drawable.paletteraspberry);
                    btn1.setBackgroundResource(R.drawable.btn_raspberrybutton);
                    btn1.setText("Raspberry");
                    btn1.setTextColor(Color.parseColor("#FFFFFF"));
                    btn2.setBackgroundResource(R.drawable.btn_greybutton);
                    btn2.setText(("Grey"));
                    btn2.setTextColor(Color.parseColor("#FFFFFF"));
                    btn1c = "Convert all your button colours to Raspberry";
                    btn2c = "Convert all your button colours to Grey";
                    break;

                case "Futuristic":
                    colourPanel.setBackgroundResource(R.drawable.palettefuteristic);
                    btn1.setBackgroundResource(R.drawable.btn_bluebutton);
                    btn1.setTextColor(Color.parseColor("#FFFFFF"));
                    btn1.setText("Blue");
                    btn2.setBackgroundResource(R.drawable.btn_custombluebutton);
                    btn2.setText(("Translucent Blue"));
                    btn2.setTextColor(Color.parseColor("#FFFFFF"));
                    btn1c = "Convert all your button colours to Blue";
                    btn2c = "Convert all your button colours to Translucent Blue";
                    break;

                case "Clean":
                    colourPanel.setBackgroundResource(R.drawable.paletteclean);
                    btn1.setBackgroundResource(R.drawable.btn_customwhitebutton);
                    btn1.setTextColor(Color.parseColor("#49707A"));
                    btn1.setText("Translucent White");
                    btn2.setTextColor(Color.parseColor("#49707A"));
                    btn2.setBackgroundResource(R.drawable.btn_whitebutton);
                    btn2.setText(("Off White"));
                    btn1c = "Convert all your button colours to Translucent White";
                    btn2c = "Convert all your button colours to Off White";

                    break;
                case "Darkish":
                    colourPanel.setBackgroundResource(R.drawable.palettedark);
                    btn1.setBackgroundResource(R.drawable.btn_purplebutton);
                    btn1.setText("Purple");
                    btn1.setTextColor(Color.parseColor("#FFFFFF"));
                    btn2.setBackgroundResource(R.drawable.btn_orangebutton);
                    btn2.setText(("Orange"));
                    btn2.setTextColor(Color.parseColor("#FFFFFF"));
                    btn1c = "Convert all your button colours to Purple";
                    btn2c = "Convert all your button colours to Orange";
                    break;

                case "Simple":
                    // Simple reuses the Darkish palette drawable with the two button colours
                    // swapped, so the two previews differ only in button order and labels.
                    colourPanel.setBackgroundResource(R.drawable.palettedark);
                    btn1.setBackgroundResource(R.drawable.btn_orangebutton);
                    btn1.setText("Orange");
                    btn1.setTextColor(Color.parseColor("#FFFFFF"));
                    btn2.setBackgroundResource(R.drawable.btn_purplebutton);
                    btn2.setText(("Purple"));
                    btn2.setTextColor(Color.parseColor("#FFFFFF"));
                    btn1c = "Convert all your button colours to Orange";
                    btn2c = "Convert all your button colours to Purple";

                    break;
            }
            // The labels name the colour each box would apply, but save chooses what to write from
            // the spinner again, not from these labels.
            checkbox1.setText(btn1c);
            checkbox2.setText(btn2c);
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        // Must be set before any selection callback can reach applyTheme, which unboxes it.
        ignoreSelection = true;

        Spinner theme = findViewById(R.id.themechooser);
        theme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyTheme();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



    }

    /**
     * Closes without writing any preferences.
     */
    public void onclickclose(View v){
        finish();
    }
    /**
     * Reads the spinner item itself rather than relying on applyTheme, so the current item is
     * saved even when the first preview was skipped. Theme values are committed first; the button
     * loop below then reads NumberOfButtons and the BTNCOLOR keys from the stored preferences.
     */
    public void save(View v){
        SharedPreferences pref = getSharedPreferences("natsappsettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Spinner spinner = findViewById(R.id.themechooser);
        String selection = spinner.getSelectedItem().toString();
        switch (selection){

            // Simple is the only case that sets BACKGROUNDCOLOR, and it leaves USEACTIONBARNO and
            // USEWALLPAPERNUMBER at whatever was stored before.
            case "Simple":
                editor.putInt("BACKGROUNDCOLOR", Color.parseColor("#BDCEDE"));
                editor.putInt("TEXTCOLOR", Color.parseColor("#195F90"));
                editor.putInt("LABELTEXTCOLOR", Color.parseColor("#FFFFFF"));
                editor.putInt("LINECOLOR", Color.parseColor("#F8F3F7"));
                editor.putBoolean("ADDLINEBETWEENROWS", true);
                editor.putBoolean("ADDSPACEBETWEENROWS", true);
                break;

            case "Futuristic":
                // The other four themes remove BACKGROUNDCOLOR and store the same number for
                // action bar and wallpaper: Raspberry 1, Futuristic 2, Clean 3, Darkish 4.
                editor.remove("BACKGROUNDCOLOR");
                editor.putInt("USEACTIONBARNO", 2);
                editor.putInt("USEWALLPAPERNUMBER", 2);
                editor.putInt("TEXTCOLOR", Color.parseColor("#FFFFFF"));
                editor.putInt("LABELTEXTCOLOR", Color.parseColor("#08EFFC"));
                editor.putInt("LINECOLOR", Color.parseColor("#FFFFFF"));
                editor.putBoolean("ADDLINEBETWEENROWS", false);
                editor.putBoolean("ADDSPACEBETWEENROWS", false);
                break;

            case "Clean":
                editor.remove("BACKGROUNDCOLOR");
                editor.putInt("USEACTIONBARNO", 3);
                editor.putInt("USEWALLPAPERNUMBER", 3);
                editor.putInt("TEXTCOLOR", Color.parseColor("#49707A"));
                editor.putInt("LABELTEXTCOLOR", Color.parseColor("#FFFFFF"));
                editor.putInt("LINECOLOR", Color.parseColor("#C0CBCD"));
                editor.putBoolean("ADDLINEBETWEENROWS", true);
                editor.putBoolean("ADDSPACEBETWEENROWS", true);

                break;
            case "Darkish":
                editor.remove("BACKGROUNDCOLOR");
                editor.putInt("USEACTIONBARNO", 4);
                editor.putInt("USEWALLPAPERNUMBER", 4);
                editor.putInt("TEXTCOLOR", Color.parseColor("#FFFFFF"));
                editor.putInt("LABELTEXTCOLOR", Color.parseColor("#FF934D"));
                editor.putInt("LINECOLOR", Color.parseColor("#A86034"));
                editor.putBoolean("ADDLINEBETWEENROWS", true);
                editor.putBoolean("ADDSPACEBETWEENROWS", true);
                break;

            case "Raspberry":
                editor.remove("BACKGROUNDCOLOR");
                editor.putInt("USEACTIONBARNO", 1);
                editor.putInt("USEWALLPAPERNUMBER", 1);
                editor.putInt("TEXTCOLOR", Color.parseColor("#FFFFFF"));
                editor.putInt("LABELTEXTCOLOR", Color.parseColor("#FFFFFF"));
                editor.putInt("LINECOLOR", Color.parseColor("#8D0E17"));
                editor.putBoolean("ADDLINEBETWEENROWS", false);
                editor.putBoolean("ADDSPACEBETWEENROWS", false);
                break;

            default:
                // Any other item clears only these four keys; USEACTIONBARNO, LABELTEXTCOLOR and
                // the two row flags keep their stored values.
                editor.remove("BACKGROUNDCOLOR");
                editor.remove("USEWALLPAPERNUMBER");
                editor.remove("TEXTCOLOR");
                editor.remove("LINECOLOR");
                break;


        }
        // commit writes synchronously, and the same editor is then reused for the button colours.
        editor.commit();
        CheckBox checkbox1 = findViewById(R.id.button1checkbox);
        CheckBox checkbox2 = findViewById(R.id.button2checkbox);
        // The button count defaults to 1 when NumberOfButtons was never stored. Buttons are
        // numbered from 1, so the keys run from BTNCOLOR1 to BTNCOLORn.
        Integer n = 1;
        if (pref.contains("NumberOfButtons")) {
            n = pref.getInt("NumberOfButtons", 1);
        }
        if (checkbox1.isChecked()){
            for(int i=0; i < n; i++){
                // A button with no stored colour counts as Raspberry, so it is not skipped and
                // receives the new colour.
                String c = "Raspberry";
                if (pref.contains("BTNCOLOR" + Integer.toString(i+1))) {
                    c = pref.getString("BTNCOLOR" + Integer.toString(i + 1), "Raspberry");
                }
                // Buttons stored as Invisible are left alone. For example, with n = 3, BTNCOLOR2 =
                // Invisible, Futuristic selected and box 1 ticked, BTNCOLOR1 and BTNCOLOR3 become
                // Blue and BTNCOLOR2 stays Invisible.
                if (c.equals("Invisible") == false){
                    switch (selection){
                        // Simple has no button colours of its own, so a ticked box changes nothing
                        // under Simple. The same holds for any item outside these five cases,
                        // since this switch has no default.
                        case "Simple":
                            break;
                        case "Futuristic":
                            editor.putString("BTNCOLOR" + (i+1), "Blue");
                            break;
                        case "Clean":
                            editor.putString("BTNCOLOR" + (i+1), "Translucent White");
                            break;
                        case "Darkish":
                            editor.putString("BTNCOLOR" + (i+1), "Purple");
                            break;
                        case "Raspberry":
                            editor.putString("BTNCOLOR" + (i+1), "Raspberry");
                            break;
                    }
                }


                // Committing inside the loop stores each button's colour as soon as it is written.
                editor.commit();

            }

        }
        // The click handlers untick the other box, so normally only one of these loops runs. If
        // both ran, this pass would read the colours the first pass committed and overwrite them
        // with the second option's colours.
        if (checkbox2.isChecked()){
            for(int i=0; i < n; i++){
                String c = "Raspberry";
                if (pref.contains("BTNCOLOR" + Integer.toString(i+1))) {
                    c = pref.getString("BTNCOLOR" + Integer.toString(i + 1), "Raspberry");
                }

                if (c.equals("Invisible") == false){
                    switch (selection){
                        case "Simple":

                            break;
                        case "Futuristic":
                            editor.putString("BTNCOLOR" + (i+1), "Translucent Blue");
                            break;
                        case "Clean":
                            editor.putString("BTNCOLOR" + (i+1), "Off White");
                            break;
                        case "Darkish":
                            editor.putString("BTNCOLOR" + (i+1), "Orange");
                            break;
                        case "Raspberry":
                            editor.putString("BTNCOLOR" + (i+1), "Clear");
                            break;
                    }
                }
                editor.commit();

            }

        }


        // Closes the activity once all writes have been committed.
        finish();
    }
}
