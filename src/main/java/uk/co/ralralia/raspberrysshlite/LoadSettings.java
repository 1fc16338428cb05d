package uk.co.ralralia.raspberrysshlite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Lists the files in the app's external files directory as buttons. actionType comes from the
 * "actiontotaketype" extra and decides what a click does: 1 shows the trial dialog, and 2 exports
 * the chosen file through the system create-document picker.
 */
public class LoadSettings extends AppCompatActivity {

    SharedPreferences preferences;
    static final Integer permissionRequestCode = 4;
    Integer actionType = 1; //default to load
    /**
     * Set from the clicked button's tag. onActivityResult reads it later to find the file to copy,
     * so it is kept across a recreation while the picker is open.
     */
    String configName;
    Boolean trialActive = false;

    /**
     * Only asks when the permission is not already granted. Both branches make the same request,
     * and the result callback is not overridden here.
     */
    private void requestPermission(String permission, Integer requestId)
    {
        // Here, thisActivity is the current activity
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestId);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestId);

            }
        }
    }

    /**
     * Sets the trialActive field. It is true only when all of these hold: the install time is not
     * in the future, a recorded systeminstallDateTime exists and is less than one whole hour after
     * the package install time, and fewer than 48 whole hours have passed since install. Any
     * exception leaves it false.
     */
    public void checkTrialPeriod()
    {
        //the lite version has a 48hr trial
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
            //time app was installed not updated, so can't use lastUpdateTime
            long firstInstallTime = packageInfo.firstInstallTime;

            long myDateTimeNow = System.currentTimeMillis();

            boolean localTimeErrorDetected = false;

            if (firstInstallTime > myDateTimeNow){
                localTimeErrorDetected = true;
            }
            // This local shadows the field until the assignment below. In the catch block the name
            // refers to the field again.
            Boolean trialActive = true;

            if (localTimeErrorDetected == true){
                trialActive = false;
            } else {
                //What was the original recorded install datetime?
                if(preferences.contains("systeminstallDateTime")){
                    long systeminstallDateTime = preferences.getLong("systeminstallDateTime", 1234);

                    long timeelapsed = systeminstallDateTime - firstInstallTime; //this gives the time between the local install and the recorded install.

                    // toHours truncates toward zero. A record 59 minutes after install gives 0 and
                    // passes, while 90 minutes gives 1 and expires the trial. A record earlier
                    // than the install time gives zero or a negative count and also passes.
                    long elapsedHrs = TimeUnit.MILLISECONDS.toHours(timeelapsed);

                    if (elapsedHrs > 0){
                        //the hours elapsed is greater than zero, hence disable trial, its expired!
                        trialActive = false;
                    } else {

                        long timeappinstalled = myDateTimeNow - firstInstallTime;
                        long elapsedtrialhrs = TimeUnit.MILLISECONDS.toHours(timeappinstalled);

                        //trial is active for 48 hrs
                        if (elapsedtrialhrs < 48){
                            trialActive = true;
                        } else {
                            trialActive = false;
                        }
                    }

                } else {
                    //install datetime not saved yet, therefore disable this!
                    trialActive = false;
                }
            }
            //global variable for use in subs
            this.trialActive = trialActive;

        } catch( Exception e ) {
            //disable trial features cos there has been an error!
            trialActive = false;
        }
    }

    final View.OnClickListener configClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            // The tag holds the file name without its extension, as set in loadConfigButtons.
            configName = v.getTag().toString();
            //Load the selected settings

            if(actionType == 1){
                showTrialDialog();
            }
            else if(actionType==2){

                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TITLE, configName + ".txt");
                setResult(RESULT_OK, intent);
                // Start the Intent
                startActivityForResult(intent, 10);



            }
        }
    };

    public void loadConfigButtons()
    {
        //read the config file contents. All config titles end with .txt
        //display a scrollable menu of the config files
        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {

            getExternalFilesDir(null).getPath();

            //loop through folder of exported files!

            File[] arrayOfFiles = getExternalFilesDir(null).listFiles();
            // Sorting by path lists the buttons in name order.
            Arrays.sort(arrayOfFiles);

            for (File f : arrayOfFiles)
            {
                if (f.isFile())
                {


                    int intIndex = f.getPath().toString().lastIndexOf("/");

                    // Takes the part of the path after the last slash.
                    String s = f.getPath().toString().substring(intIndex + 1); // returns the file name

                    if(!(s.equals("known_hosts"))){ //prevent users loading the known hosts file!

                        LinearLayout Ll = new LinearLayout(this);
                        Ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        Button b = new Button(this);
                        b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Removes the ".txt" ending; a name without it is kept whole.
                        String shownName = s.endsWith(".txt") ? s.substring(0,s.length()-4) : s; //remove .txt
                        b.setText(shownName);
                        b.setTextColor(Color.BLACK);

                        b.setBackgroundResource(R.drawable.btn_load_deletebutton);

                        b.setTag(shownName); // we will use the tag property of the button to store the config name
                        b.setOnClickListener(configClickListener);
                        Ll.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        layout.addView(Ll);

                    }
                }
            }


            ScrollView sv = findViewById(R.id.scrollView);

            // A ScrollView accepts only one child, so this method must run only once per activity
            // instance.
            sv.addView(layout);
        }

    }

    public void showTrialDialog()
    {
        // Rechecked on every click, so the title follows the current clock.
        checkTrialPeriod();
        String title;
        if (trialActive){
            title = "TRIAL PERIOD ACTIVE (48hrs)";
        } else {
            title = "TRIAL EXPIRED";
        }

        String body = getString(R.string.liteversionblurb);

        new AlertDialog.Builder(LoadSettings.this)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null) {

            if (requestCode == 10){
                try
                {
                    //requires API 26
                    Uri uri = data.getData();
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    // Both are closed once the copy ends, whether or not it worked.
                    try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
                         FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
                        // Rebuilds the path from the same directory and ".txt" suffix that the
                        // button list stripped, using the name stored at click time.
                        String root = getExternalFilesDir(null) + "/";
                        String configPath = root + configName + ".txt";
                        Files.copy(new File(configPath).toPath(), fileOutputStream);
                    }

                    Toast toast = Toast.makeText(getApplicationContext(), "File Exported", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Closes only after a successful copy. On failure the toast is shown and the
                    // list stays open.
                    finish();
                }
                else{
                    Toast.makeText(getApplicationContext(), "The export feature is only available on Android 8 and above. On older versions of Android you will need to copy files from the appropriate folders manually. Please see the help for more details.", Toast.LENGTH_LONG).show();
                }
                } catch (Exception ee) {
                    Toast.makeText(LoadSettings.this, "Error Copying File " + ee, Toast.LENGTH_SHORT).show();
                }
            }


        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("configName", configName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_settings);
        if (savedInstanceState != null) {
            configName = savedInstanceState.getString("configName");
        }


        // Must be set before any click, because checkTrialPeriod reads it.
        preferences =  getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
        loadConfigButtons();

        //check read/write permissions
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, permissionRequestCode);

        //get the type of action needed (load, export)
        Intent intent = getIntent();
        // Read after the buttons are built. That order works because the listener checks
        // actionType at click time, not when the buttons are built.
        actionType = intent.getIntExtra("actiontotaketype", 1);

        if (actionType==2){
            TextView exportTv = findViewById(R.id.exportguidancetv);
            exportTv.setText("Choose a Config File to Export");

            // Padding values are in pixels.
            exportTv.setPadding(0, 28, 0, 12);

            exportTv.setGravity(Gravity.CENTER_HORIZONTAL);

            exportTv.setTextSize(18);


        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        super.onPause();
    }

    public void oncancelbuttonclick(View v) {
        // Returns to the previous activity
        finish();

    }
}
