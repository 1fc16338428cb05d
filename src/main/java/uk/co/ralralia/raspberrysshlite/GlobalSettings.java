/*
 * A settings screen that keeps global options in the "natsappsettings" preferences file. It also
 * opens an admin screen behind a daily code and can empty the stored known_hosts file. onCreate
 * binds the shared preferences field, and onResume fills every widget from it, choosing defaults
 * for missing keys. Each checkbox handler writes its flag as soon as it is tapped. The ping host
 * fields, their display names, the SSH timeout and the buttons-per-row picker are written only by
 * closeclicked, which then ends the activity.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GlobalSettings extends AppCompatActivity {

    //define a few global variables
    SharedPreferences preferences;

    /**
     * Asks for a code in a dialog and opens AdminTools only if the typed text matches a value
     * worked out from the device's current day of the month; otherwise a centred "Incorrect Code"
     * toast is shown.
     */
    public void admintoolsclick(View v)
    {
        //inform the user
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Access Admin Tools");
        alert.setMessage("Enter a code from App support to access admin tools");
        final EditText e = new EditText(this);
        alert.setView(e);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String val = e.getText().toString();

                //work out the current day in two digit format (e.g. 03 for the third day, 10 for the 10th day etc)
                SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd", Locale.getDefault());
                // The "dd" pattern gives "01" to "31", so parseInt yields 1 to 31 and the expected
                // code changes each day.
                int dayofmonth = Integer.parseInt(dayOfMonthFormat.format(new Date()));

                //multiply the day by a magic number then add another to the sum and that gives the code!
                Integer sum = dayofmonth*4671;
                sum = sum+42;

                // The match is an exact string compare with the integer's decimal form, so
                // surrounding spaces or leading zeros in the input make it fail.
                if (sum.toString().equals(val)){
                    Intent intent = new Intent(getApplicationContext(), AdminTools.class);
                    startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Incorrect Code", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            }
        });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // cancelled. Not doing anything!
                    }
                });
        alert.show();
    }

    /**
     * After a YES confirmation, replaces known_hosts in the app's external files directory with an
     * empty file of the same name. NO only closes the dialog.
     */
    public void clearknownhostclick(View v)
    {
        //clear the known_host file. But check it exists first!
        AlertDialog.Builder builder;

            builder = new AlertDialog.Builder(this);


        builder.setTitle("Clear All Known Hosts")
                .setMessage("Are you sure you want to clear all known host keys from the cache?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // When external storage is not mounted, nothing is touched, but the dialog
                        // is still dismissed below.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                            String sdDir = getExternalFilesDir(null).getPath();

                            String known_hostsFile = sdDir + "/known_hosts";

                            try {
                                File myFile = new File(known_hostsFile);

                                // When there is no known_hosts file, none is created; the file is
                                // recreated only if it already existed.
                                if (myFile.exists()) {

                                    myFile.delete(); //delete
                                    myFile.createNewFile(); //recreate

                                }
                            } catch (Exception e) {
                                // An I/O failure is only printed, and the user sees no message.
                                e.printStackTrace();
                            }
                        }

                        dialog.dismiss();

                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();


    }

    /**
     * Copies the four ping hosts, their four display names, the SSH timeout and the picker value
     * into preferences, then closes the screen. This is the only place these values are saved.
     */
    public void closeclicked(View v)
    {
        //save the settings
        EditText ed1 = findViewById(R.id.editText3);
        EditText ed2 = findViewById(R.id.editText4);
        EditText ed3 = findViewById(R.id.editText5);
        EditText ed4 = findViewById(R.id.editText6);

        EditText edD1 = findViewById(R.id.host1edDisplayName);
        EditText edD2 = findViewById(R.id.host2edDisplayName);
        EditText edD3 = findViewById(R.id.host3edDisplayName);
        EditText edD4 = findViewById(R.id.host4edDisplayName);

        EditText ed5 = findViewById(R.id.sshtimeout);

        NumberPicker np = findViewById(R.id.np);

        //save
        preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
        // All puts go into one editor, so they are written together by the single commit below.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pinghost1", ed1.getText().toString());
        editor.putString("pinghost2", ed2.getText().toString());
        editor.putString("pinghost3", ed3.getText().toString());
        editor.putString("pinghost4", ed4.getText().toString());
        editor.putString("pinghostDisplayName1", edD1.getText().toString());
        editor.putString("pinghostDisplayName2", edD2.getText().toString());
        editor.putString("pinghostDisplayName3", edD3.getText().toString());
        editor.putString("pinghostDisplayName4", edD4.getText().toString());
        // A timeout field that is empty or not a whole number stores the default of 10000, so
        // the other values are still saved and the screen closes.
        try {
            editor.putInt("sshtimeout", Integer.parseInt(ed5.getText().toString()));
        } catch (NumberFormatException e) {
            editor.putInt("sshtimeout", 10000);
        }
        editor.putInt("buttonsperrow", np.getValue());
        // commit writes synchronously, so the values are stored before finish() returns to the
        // previous page.
        editor.commit();

        //go back to the connection setup page
        finish();
    }

    /**
     * The checkbox has already toggled when this runs, so isChecked() gives the new state, which
     * is stored as "debugmode".
     */
    public void debugcheckboxclick(View v)
    {
        CheckBox cb = findViewById(R.id.checkBox);


        if(cb.isChecked()==true){


            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("debugmode", true);
            editor.commit();

        } else {
            //clear the setting!
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("debugmode", false);
            editor.commit();

        }
    }

    /**
     * Stores the new checked state of the feedback box as "feedbackmode", the same way as the
     * debug box.
     */
    public void feedbackcheckboxclick(View v)
    {
        CheckBox cb = findViewById(R.id.feedbackcheckBox);

        if(cb.isChecked()==true){

            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("feedbackmode", true);
            editor.commit();

        } else {
            //clear the setting!
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("feedbackmode", false);
            editor.commit();

        }
    }

    /**
     * Unlike the other handlers, this uses the preferences field as left by onCreate or an earlier
     * handler instead of fetching it again.
     */
    public void jvmthreadfixclick(View v)
    {
        CheckBox cb = findViewById(R.id.speedupcheckbox);
        SharedPreferences.Editor editor;

        if (cb.isChecked() == true) {

            editor = preferences.edit();
            editor.putBoolean("jvmthreadfix", true);
            editor.commit();
        } else {
            editor = preferences.edit();
            editor.putBoolean("jvmthreadfix", false);
            editor.commit();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onResume and before any click handler that uses the field without
        // reloading it.
        preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_global_settings);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {

        // Nothing is saved here, so text or picker changes are lost if the screen is left without
        // tapping close.
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Fills every widget from preferences each time the screen comes to the front. Keys that
        // were never written get a fixed default instead.
        super.onResume();

        //get the previously selected settings, default the debug mode check box to on
        CheckBox cb = findViewById(R.id.checkBox);
        CheckBox fb = findViewById(R.id.feedbackcheckBox);
        CheckBox ovr = findViewById(R.id.checkBox2);
        CheckBox hc = findViewById(R.id.stricthostcheckBox);
        EditText sshtimeout = findViewById(R.id.sshtimeout);
        CheckBox jvm = findViewById(R.id.speedupcheckbox);

        if(preferences.contains("debugmode")){
            cb.setChecked(preferences.getBoolean("debugmode", true));
        } else {
            // With no stored value, the debug box starts checked.
            cb.setChecked(true);
        }
        if(preferences.contains("feedbackmode")){
            fb.setChecked(preferences.getBoolean("feedbackmode", true));
        } else {
            fb.setChecked(true);
        }
        if(preferences.contains("overridemode")){
            ovr.setChecked(preferences.getBoolean("overridemode", false));
        } else {
            ovr.setChecked(false);
        }
        if(preferences.contains("stricthostchecking")){
            hc.setChecked(preferences.getBoolean("stricthostchecking", false));
        } else {
            // With no stored value, strict host checking starts checked. The false passed to
            // getBoolean above is only reached when the key exists, so it never applies.
            hc.setChecked(true);
        }
        if(preferences.contains("sshtimeout")){
            Integer st = preferences.getInt("sshtimeout", 10000);

            sshtimeout.setText(st.toString());
        } else {
            // Matches the 10000 that closeclicked stores when the field cannot be parsed.
            sshtimeout.setText("10000");
        }
        if(preferences.contains("jvmthreadfix")){
            jvm.setChecked(preferences.getBoolean("jvmthreadfix", false));
        } else {
            jvm.setChecked(false);
        }

        CheckBox pcb1 = findViewById(R.id.checkBox3);
        CheckBox pcb2 = findViewById(R.id.checkBox4);
        CheckBox pcb3 = findViewById(R.id.checkBox5);
        CheckBox pcb4 = findViewById(R.id.checkBox6);

        if(preferences.contains("showping1")){
            pcb1.setChecked(preferences.getBoolean("showping1", false));
        } else {
            pcb1.setChecked(false);
        }
        if(preferences.contains("showping2")){
            pcb2.setChecked(preferences.getBoolean("showping2", false));
        } else {
            pcb2.setChecked(false);
        }
        if(preferences.contains("showping3")){
            pcb3.setChecked(preferences.getBoolean("showping3", false));
        } else {
            pcb3.setChecked(false);
        }
        if(preferences.contains("showping4")){
            pcb4.setChecked(preferences.getBoolean("showping4", false));
        } else {
            pcb4.setChecked(false);
        }

        EditText ed1 = findViewById(R.id.editText3);
        EditText ed2 = findViewById(R.id.editText4);
        EditText ed3 = findViewById(R.id.editText5);
        EditText ed4 = findViewById(R.id.editText6);

        // When a host key is missing, the field keeps whatever text the layout gives it.
        if(preferences.contains("pinghost1")){
            String host1 = preferences.getString("pinghost1", "");
            ed1.setText(host1);
        }
        if(preferences.contains("pinghost2")){
            String host2 = preferences.getString("pinghost2", "");
            ed2.setText(host2);
        }
        if(preferences.contains("pinghost3")){
            String host3 = preferences.getString("pinghost3", "");
            ed3.setText(host3);
        }
        if(preferences.contains("pinghost4")){
            String host4 = preferences.getString("pinghost4", "");
            ed4.setText(host4);
        }

        EditText edD1 = findViewById(R.id.host1edDisplayName);
        EditText edD2 = findViewById(R.id.host2edDisplayName);
        EditText edD3 = findViewById(R.id.host3edDisplayName);
        EditText edD4 = findViewById(R.id.host4edDisplayName);

        if(preferences.contains("pinghostDisplayName1")){
            String host1D = preferences.getString("pinghostDisplayName1", "");
            //check its not the old trial message
            if (host1D.contains("Spare Ping Setting")){
                host1D = "";
            }
            // The check uses contains, so any name holding that text is blanked. Tapping close
            // then stores the blank over it.
            edD1.setText(host1D);
        }
        if(preferences.contains("pinghostDisplayName2")){
            String host2D = preferences.getString("pinghostDisplayName2", "");
            //check its not the old trial message
            if (host2D.contains("Spare Ping Setting")){
                host2D = "";
            }
            edD2.setText(host2D);
        }
        if(preferences.contains("pinghostDisplayName3")){
            String host3D = preferences.getString("pinghostDisplayName3", "");
            //check its not the old trial message
            if (host3D.contains("Spare Ping Setting")){
                host3D = "";
            }
            edD3.setText(host3D);
        }
        if(preferences.contains("pinghostDisplayName4")){
            String host4D = preferences.getString("pinghostDisplayName4", "");
            //check its not the old trial message
            if (host4D.contains("Spare Ping Setting")){
                host4D = "";
            }
            edD4.setText(host4D);
        }

        //prevent keyboard from opening by default
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

        //set up the number picker - how many buttons to display on a row
        NumberPicker np = findViewById(R.id.np);
        // The picker allows 1 to 8 buttons per row.
        np.setMinValue(1);
        np.setMaxValue(8);

        // Two buttons per row is used when nothing has been saved yet.
        Integer howManyValue = 2;
        if(preferences.contains("buttonsperrow")){
            howManyValue = preferences.getInt("buttonsperrow", 2);
        }

        np.setValue(howManyValue);



    }

    /**
     * Stores "overridemode" from the checkbox. Turning it on is refused while the first button's
     * stored type is 2, which the existing comment calls a WOL button.
     */
    public void  overridebuttoncheckboxclick(View v)
    {
        CheckBox cb = findViewById(R.id.checkBox2);
        SharedPreferences.Editor editor;

        if(cb.isChecked()==true){

            //disallow override mode if wol button 1 is used as the first button
            boolean useWOLfirstButton = false;
            if(preferences.contains("THEBUTTONTYPE1")){
                // Only an explicit stored 2 blocks the change; the default of 1 is never reached
                // because of the contains check.
                useWOLfirstButton = preferences.getInt("THEBUTTONTYPE1", 1) == 2;
            }
            if (useWOLfirstButton==true){
                // The box is unchecked again and the method returns without writing, so the stored
                // override flag keeps its earlier value.
                cb.setChecked(false);
                Toast.makeText(getApplicationContext(), "The very first button is set as a WOL button NOT an SSH button. You can't enable OVERRIDE mode!", Toast.LENGTH_SHORT).show();
                return;
            }

            editor = preferences.edit();
            editor.putBoolean("overridemode", true);
            editor.commit();
        } else {
            editor = preferences.edit();
            editor.putBoolean("overridemode", false);
            editor.commit();
        }

    }

    /**
     * Stores the first ping box's new state as "showping1". The next three handlers do the same
     * for boxes 2 to 4 with their own keys.
     */
    public  void ping1checkboxclick(View v)
    {
        CheckBox cb = findViewById(R.id.checkBox3);

        if(cb.isChecked()==true){
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("showping1", true);
            editor.commit();

        } else {
            //clear the setting!
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("showping1", false);
            editor.commit();

        }
    }

    /**
     * Stores the new checked state of the second ping box as "showping2", which onResume reads
     * back.
     */
    public  void ping2checkboxclick(View v)
    {
        CheckBox cb = findViewById(R.id.checkBox4);

        if(cb.isChecked()==true){
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("showping2", true);
            editor.commit();

        } else {
            //clear the setting!
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("showping2", false);
            editor.commit();

        }
    }

    /**
     * Stores the new checked state of the third ping box as "showping3".
     */
    public  void ping3checkboxclick(View v)
    {
        CheckBox cb = findViewById(R.id.checkBox5);

        if(cb.isChecked()==true){
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("showping3", true);
            editor.commit();

        } else {
            //clear the setting!
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("showping3", false);
            editor.commit();

        }
    }

    /**
     * Stores the new checked state of the fourth ping box as "showping4".
     */
    public  void ping4checkboxclick(View v)
    {
        CheckBox cb = findViewById(R.id.checkBox6);

        if(cb.isChecked()==true){
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("showping4", true);
            editor.commit();

        } else {
            //clear the setting!
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("showping4", false);
            editor.commit();

        }
    }

    /**
     * Stores the new checked state as "stricthostchecking". onResume shows the box checked when
     * this key has never been written.
     */
    public void stricthostcheckBoxclick(View v)
    {
        CheckBox cb = findViewById(R.id.stricthostcheckBox);

        if(cb.isChecked()==true){
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("stricthostchecking", true);
            editor.commit();

        } else {
            //clear the setting!
            preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("stricthostchecking", false);
            editor.commit();

        }
    }


}
