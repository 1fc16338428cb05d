/*
 * Edits one numbered button's settings, stored in the "natsappsettings" SharedPreferences, where
 * each field sits under a key built from a field prefix and the button's position, such as
 * "PINGIP3" or "COMMANDONE3". onCreate reads the position from the intent, loads the global button
 * and row counts, the encoded master password and the override flag, and fills the form from that
 * position's keys. In override mode it takes the connection fields from position 1 instead. The
 * user can switch between an SSH layout and a Wake-on-LAN layout, pick a key file, an image or a
 * custom colour, and then save, clone, delete or reorder the button. Each of those actions writes
 * the per-position keys through one editor and one commit. Passwords are stored AES-encrypted with
 * a key derived from the master password, and every encrypt and decrypt path derives that key the
 * same way.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.support.AesCipher;
import app.support.MasterKeyHasher;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * An activity whose fields hold the views bound in onCreate plus the session state that the click
 * handlers read when they write preferences: the current position, the two counts, the chosen key
 * path, the image path and the custom colour. Positions are kept contiguous from 1 to
 * NumberOfButtons, and delete, moveup and movedown exist to keep them that way.
 */
public class ButtonSettings extends AppCompatActivity {

    /**
     * Form views bound once in onCreate. duplicatebutton and onclicksave read their current
     * contents, so whatever the user typed is what gets stored.
     */
    EditText IP, PORT, USERNAME, PASSWORD, BTNTEXT, COMMAND, statusbarlabelET;
    Spinner colorspinner, buttonlabelspinner, buttonimagespinner;
    CheckBox usersakeycheckbox, showoutputcb, askforconfirmationcb, usebuttonforwol;
    SharedPreferences prefs;
    /**
     * mpw is the stored master password string, or null if none was saved. rsakey and theimagepath
     * live only in memory until a save or clone writes them. customcolor starts at "#D6D7D7", so
     * choosing Custom without opening the picker stores that value. savedIP is only set when
     * override mode fills the form from position 1. buttonnumber is the string form of the
     * position used to build keys.
     */
    String mpw = null, rsakey = null, customcolor = "#D6D7D7", savedIP = "", buttonnumber, theimagepath = null;
    /**
     * These mirror NumberOfRows and NumberOfButtons from preferences. duplicatebutton and
     * deleteButton update them and write them back, so they must stay in step with the stored
     * values.
     */
    Integer rowset, counter;
    /**
     * The last custom toast shown, kept so showCustomToast can check whether it is still on
     * screen. It stays null until the first call.
     */
    Toast toast;
    /**
     * Request code passed to requestPermissions when asking for storage read access before
     * browsing for key files.
     */
    static final Integer READ_EXST = 0x4;

    /** Ask for the given permission if it has
     * not been granted yet.
     * @param permission the permission to request
     * @param requestCode the request code to use
     */
    private void requestPermission(String permission, Integer requestCode){
        // Returns PERMISSION_GRANTED or PERMISSION_DENIED for this activity's process. When
        // already granted the method does nothing.
        int result = ContextCompat.checkSelfPermission(this, permission);
        //if permission is not granted
        if (result != PackageManager.PERMISSION_GRANTED){
            // Both branches issue the same single-permission request with the caller's request
            // code. The call returns at once, and the user's answer arrives asynchronously, so
            // callers carry on without waiting for it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
                ActivityCompat.requestPermissions(this, new String[] {permission},
                        requestCode );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {permission},
                        requestCode );
            }

        }
    }

    /**
     * Click handler for the WOL checkbox that swaps the form between the Wake-on-LAN and SSH
     * layouts. It reads isChecked after the click has already toggled the box. Only views change
     * here; nothing is stored until onclicksave or duplicatebutton runs. The text and command
     * fields are cleared in both directions, so unsaved entries are lost when the box is toggled.
     */
    public void changebuttontoWOLbutton2(View view) {
        CheckBox WOL = findViewById(R.id.usebuttonforwol);
        Boolean usewolbutton = WOL.isChecked();

            // Views are looked up on each call instead of using the fields from onCreate. Some ids
            // here are the same views as those fields, for example PINGIP1 is IP and COMMAND is
            // COMMAND.
            TextView buttontype = findViewById(R.id.buttontype);
            TextView wolstring = findViewById(R.id.textView8);
            EditText broadcasteditText = findViewById(R.id.PINGIP1);
            TextView porttext = findViewById(R.id.porttextview);
            EditText portnumberedittext = findViewById(R.id.PORT);
            TextView usernametext = findViewById(R.id.textView4);
            EditText usernameeditText = findViewById(R.id.USERNAME1);
            TextView passwordtext = findViewById(R.id.textView5);
            EditText passwordeditText = findViewById(R.id.PASSWORD1);
            CheckBox usesshkeycheckbox = findViewById(R.id.usersakeycheckbox);
            Button browseforkeybutton = findViewById(R.id.browseforrsakeybutton);
            TextView sshkeypasswordhinttv = findViewById(R.id.sshkeypasswordhint);
            TextView macPlus = findViewById(R.id.textView6);
            TextView buttonTextField = findViewById(R.id.BTNTEXT);
            // The checkbox's own text is reused as the explanatory paragraph, so its label changes
            // with the mode.
            TextView wolInfo = WOL;
            TextView macEditTExt = findViewById(R.id.COMMAND);
            CheckBox showOutputCheckBox = findViewById(R.id.showoutputcb);
            TextView hintstextview = findViewById(R.id.hints);
            TextView hintstextview2 = findViewById(R.id.textView3);
            TextView howToText = findViewById(R.id.howtosduo);
            ScrollView main = findViewById(R.id.scrollView);

            // WOL layout: the host box becomes a broadcast-address box, and every SSH-only control
            // is hidden.
            if (usewolbutton == true) {

                buttontype.setText("WOL Button");
                wolstring.setText("Broadcast:");
                broadcasteditText.setHint("eg: 192.168.1.255");
                broadcasteditText.setText("");
                broadcasteditText.setEnabled(true);

                // Port 9, the discard port, is the usual target for Wake-on-LAN magic packets. The
                // SSH branch puts 22 back.
                portnumberedittext.setText("9");
                // The username label is INVISIBLE, so it still takes up space, while its edit box
                // and the password controls are GONE and take none. The username and password text
                // is hidden, not cleared, so it is still written on save.
                usernametext.setVisibility(View.INVISIBLE);
                usernameeditText.setVisibility(View.GONE);
                passwordtext.setVisibility(View.GONE);
                passwordeditText.setVisibility(View.GONE);
                usesshkeycheckbox.setVisibility(View.GONE);
                browseforkeybutton.setVisibility(View.GONE);
                sshkeypasswordhinttv.setVisibility(View.GONE);
                showOutputCheckBox.setVisibility(View.GONE);
                buttonTextField.setText("");
                buttonTextField.setHint("WOL Button Text Here");

                macPlus.setText("MAC:");


                macEditTExt.setText("");
                macEditTExt.setHint("eg: 00a9a123120d");
                // 17 characters is exactly a MAC written with separators, for example
                // "00:a9:a1:23:12:0d" is 12 hex digits plus 5 colons. setFilters replaces any
                // earlier filter, including the 500 limit from the SSH branch.
                macEditTExt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
                wolInfo.setText("\nUncheck the box below to turn this button back into a standard SSH button. \n \n" +
                        "Top Tip: When using this button to send a WOL packet you MUST enter the BROADCAST address of " +
                        "your network in the broadcast box NOT the IP address of your device. This is to ensure " +
                        "that the device can still be reached if your router drops its ARP cache.");

                hintstextview.setVisibility(View.GONE);
                hintstextview2.setVisibility(View.GONE);

                howToText.setVisibility(View.GONE);
                // Scrolls to the top so the changed header and host field are visible after the
                // layout shrinks.
                main.smoothScrollTo(0,0);

                main.smoothScrollTo(0,0);


            } else {
                buttontype.setText("SSH Button");
                wolstring.setText("IP/Host");
                broadcasteditText.setHint("eg: 192.168.1.10");
                // In override mode the host reverts to the position 1 address that onCreate saved
                // in savedIP. Otherwise the credentials and host are blanked for new input.
                if (override) {

                    // Username and password are not touched here. In override mode they still hold
                    // position 1's values that onCreate loaded, because the WOL branch only hid
                    // them.
                    broadcasteditText.setText(savedIP);
                } else {

                    usernameeditText.setText("");
                    passwordeditText.setText("");
                    broadcasteditText.setText("");
                }
                // Restores the standard SSH port, replacing whatever port the WOL layout held.
                portnumberedittext.setText("22");
                usernametext.setVisibility(View.VISIBLE);
                usernameeditText.setVisibility(View.VISIBLE);
                passwordtext.setVisibility(View.VISIBLE);
                passwordeditText.setVisibility(View.VISIBLE);

                usesshkeycheckbox.setVisibility(View.VISIBLE);
                browseforkeybutton.setVisibility(View.VISIBLE);
                // The browse button starts disabled whatever the key checkbox shows. It only
                // becomes usable after onusersakeycheckboxcheck runs on the next tick of that box.
                browseforkeybutton.setEnabled(false);
                sshkeypasswordhinttv.setVisibility(View.VISIBLE);
                showOutputCheckBox.setVisibility(View.VISIBLE);
                buttonTextField.setText("");
                buttonTextField.setHint("Your Text Here");

                macPlus.setText("Btn Cmd:");


                macEditTExt.setText("");
                macEditTExt.setHint("Your Command Here");
                // Commands may be up to 500 characters. This filter replaces the 17-character MAC
                // limit.
                macEditTExt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});

                // Puts back the SSH-mode invitation text on the checkbox that the WOL branch
                // replaced.
                wolInfo.setText("Convert this button into a WOL button! Use this button to send a WOL packet instead of an SSH command.");
                hintstextview.setVisibility(View.VISIBLE);
                hintstextview2.setVisibility(View.VISIBLE);

                howToText.setVisibility(View.VISIBLE);
                main.smoothScrollTo(0,0);
            }
        }

        // Browse for the SSH key file
        public void chooseanrsafile(View view) {

                // Storage read permission is only requested on API 29 and below. The request is
                // asynchronous, so the picker below opens straight away whether or not it has been
                // granted yet.
                if (Build.VERSION.SDK_INT <= 29) {
                    requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXST);

                }
                 String keydirectory = "/keyfiles";
                 // The key directory sits under the app-specific external files directory.
                 // Concatenating the File turns it into its path string.
                 String keyFilePath = getExternalFilesDir(null) + keydirectory;
                final File yourDir = new File(keyFilePath);
                // The storage-root prefix is stripped for display only; the File above keeps the
                // full path.
                String message = "\nKey files MUST now be stored in \n\n'" + keyFilePath.replaceAll("/storage/emulated/0/", "") +
                        "'\n\nUse FILE MANAGEMENT from the main app menu to import them or manually copy them into the correct directory.\n\nYou should then be able to select them below." ;
                // The picker is given the directory, a title, the instructions message and this
                // activity. The listener set below receives the chosen file.
                FilePickerDialog mDialog = new FilePickerDialog(yourDir, "Choose an SSH key file",message, this);

                mDialog.setListener(new FilePickerDialog.OnFileSelectedListener() {
                    @Override
                    public void onFileSelected(File file) {

                        // Only the in-memory field changes here. The path reaches preferences when
                        // onclicksave or duplicatebutton writes RSAKEYPATH.
                        rsakey = file.getPath().toString();

                        // Shortens the path the same way as the dialog message, for the
                        // confirmation toast only.
                        String shownPath = rsakey.replaceAll("/storage/emulated/0/", "");

                        Toast toast = Toast.makeText(getApplicationContext(), "You have selected " + shownPath, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();

                    }
                }).show();

        }

        /**
         * Asks for confirmation before deleting. Cancel has a null listener, so it just dismisses
         * the dialog and leaves everything unchanged.
         */
        public void deleteanentry(View view) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Delete Confirmation")
                    .setMessage("Are you sure you want to delete this button?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // deleteButton commits the change and finishes the activity, so the
                            // screen closes after Yes.
                            deleteButton();

                        }

                    }).setNegativeButton("Cancel", null).show();
        }

        /**
         * Appends a copy of the current form, including unsaved edits, as a new last button. The
         * original position is left unchanged. Buttons are counted two to a row, so the row count
         * grows when the new count is odd and above 2. For example, 4 buttons and 2 rows become 5
         * buttons and 3 rows, while 1 becomes 2 with no new row.
         */
        public void duplicatebutton(View view) {


            // Hard cap of 200 buttons. At the cap nothing is written and only a toast appears.
            if (counter < 200) {

                counter = counter + 1;


                // Example: going from 2 to 3 gives an odd count above 2, so rowset rises by one.
                // Going from 3 to 4 leaves it alone, because the fourth button shares the third's
                // row.
                if (counter > 2) {

                    if (counter % 2 == 1 ) {
                        rowset = rowset + 1;

                    }


                }

                // The counts and every field of the new position go into one editor, so they are
                // committed together below.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("NumberOfButtons", counter);


                editor.putInt("NumberOfRows", rowset);


                // The new position number is the incremented counter, so the copy gets keys such
                // as "PINGIP5" when counter becomes 5.
                String thebuttonnumber = counter.toString();


                editor.putString("PINGIP" + thebuttonnumber, IP.getText().toString());
                editor.putString("PORT" + thebuttonnumber, PORT.getText().toString());
                editor.putString("USERNAME" + thebuttonnumber, USERNAME.getText().toString());
                // The password is encrypted exactly as in onclicksave. If any step throws, for
                // example with no usable master password, the catch swallows it and no PASSWORD
                // key is written for the new position.
                String thebuttonpw = PASSWORD.getText().toString();
                try {
                    String plainMasterPassword = MasterKeyHasher.decode(mpw);
                    // SHA-1 gives 20 bytes, and copyOf keeps the first 16, the length of an
                    // AES-128 key. Decrypt paths in onCreate must repeat these exact steps to
                    // recover the text.
                    byte[] key = plainMasterPassword.getBytes("UTF-8");
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    key = digest.digest(key);
                    key = Arrays.copyOf(key, 16);
                    thebuttonpw = AesCipher.encrypt(thebuttonpw, key);
                    editor.putString("PASSWORD" + thebuttonnumber, thebuttonpw);
                } catch (Exception e) {

                }

                editor.putBoolean("USERSAKEY" + thebuttonnumber, usersakeycheckbox.isChecked());
                // rsakey can be null when no key was chosen or loaded. SharedPreferences treats
                // putString with null as removing that key.
                editor.putString("RSAKEYPATH" + thebuttonnumber, rsakey);
                editor.putString("BTNTEXT" + thebuttonnumber, BTNTEXT.getText().toString());

                // A custom colour is stored as "Custom:" plus the hex value, for example
                // "Custom:#12AB34". onCreate splits on the colon to recover the hex part.
                if (colorspinner.getSelectedItem().toString().equals("Custom")) {
                    editor.putString("BTNCOLOR" + thebuttonnumber, colorspinner.getSelectedItem().toString() + ":" + customcolor);
                } else {
                    editor.putString("BTNCOLOR" + thebuttonnumber, colorspinner.getSelectedItem().toString());
                }
                // The command is copied as typed. For a WOL button, any separators in the MAC stay
                // in the copy, whereas onclicksave strips them.
                editor.putString("COMMANDONE" + thebuttonnumber, COMMAND.getText().toString());

                editor.putBoolean("SHOWOUTPUT" + thebuttonnumber, showoutputcb.isChecked());
                editor.putBoolean("ASKFORCONFIRMATION" + thebuttonnumber, askforconfirmationcb.isChecked());
                // Image keys are only written when an image option is selected. The new position
                // has no earlier keys, so skipping them leaves it with no image.
                if (!buttonimagespinner.getSelectedItem().toString().trim().equals("No Image")) {
                    editor.putInt("BUTTONIMAGESTATE" + thebuttonnumber, buttonimagespinner.getSelectedItemPosition());
                    editor.putString("BUTTONIMAGEPATH" + thebuttonnumber, theimagepath);
                }
                editor.putString("ADDASTATUSBAR" + thebuttonnumber, buttonlabelspinner.getSelectedItem().toString());
                editor.putString("STATUSBARLABEL" + thebuttonnumber, statusbarlabelET.getText().toString());


                // Button type 2 marks a WOL button and 1 an SSH button. onCreate checks for 2 to
                // restore the WOL layout.
                if (usebuttonforwol.isChecked()) {
                    editor.putInt("THEBUTTONTYPE" + thebuttonnumber, 2);
                } else {
                    editor.putInt("THEBUTTONTYPE" + thebuttonnumber, 1);
                }


                // commit writes synchronously, so the new keys are on disk before finish returns
                // control to the previous screen.
                editor.commit();
                finish();

                // The toast is built from the application context, so it still shows after finish
                // has been called.
                showCustomToast("Button Cloned.");


            } else {
                // A plain toast built locally; it does not touch the toast field used by
                // showCustomToast.
                Toast toast = Toast.makeText(getApplicationContext(), "Max Number of 200 Buttons Reached", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        }

        /**
         * Shows message in the custom toast layout, but only if the previous custom toast is no
         * longer on screen. A message sent while one is visible is dropped.
         */
        public void showCustomToast(String message) {
            LayoutInflater li = getLayoutInflater();
            View layout = li.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_layout_id));

            // set a message
            TextView text = layout.findViewById(R.id.text);
            // Only the inflated layout's text view carries the message; the text passed to
            // makeText is replaced by setView below.
            text.setText(message);

            // Only show a new toast if the previous one is no longer visible
             try {
                 // On the first call toast is null, so this line throws and the catch below
                 // creates and shows the first toast. Later calls reach the visibility check.
                 int windowVisibility = toast.getView().getWindowVisibility();

                 // A toast still on screen reports VISIBLE, so this branch only runs once it has
                 // gone. Rapid repeated calls therefore do not queue several toasts.
                 if (windowVisibility != View.VISIBLE) {
                     toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                     toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
                     toast.setView(layout);
                     toast.show();
                 }
             } catch (Exception e) {
                 // Same construction as above; reached on the first call or whenever reading the
                 // old toast's view throws.
                 toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                 toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
                 toast.setView(layout);
                 toast.show();
             }


        }

    /**
     * Deletes the button at buttonnumberint by moving every later button down one position and
     * then removing the keys of the old last position. For example, with 5 buttons and position 2
     * deleted, positions 3, 4 and 5 are copied into 2, 3 and 4, the keys for 5 are removed, and
     * the count becomes 4. The activity finishes whether or not anything was deleted.
     */
    public void deleteButton() {

        Integer thebuttonnumber = buttonnumberint;
        Integer lastbutton = counter;

        // Guard: with only one button, nothing changes and a toast explains it.
        if (counter > 1) {
            SharedPreferences.Editor editor = prefs.edit();
            // Shift every following button down by one position
            for (Integer i = thebuttonnumber; i < lastbutton; i++ ) {
                String thePosition = (Integer.toString(i));
                Integer thepositionplus = i + 1;
                String thePositionPlus = (Integer.toString(thepositionplus));
                // Reads come from prefs, which still hold the committed values, while writes go to
                // the editor. Each source position i+1 is therefore read before any change is
                // applied. Defaults fill in for keys the source never had.
                String thisIP = prefs.getString("PINGIP" + thePositionPlus, "host_or_IP_here");
                editor.putString("PINGIP" + thePosition, thisIP);
                String thisPort = prefs.getString("PORT" + thePositionPlus, "22");
                editor.putString("PORT" + thePosition, thisPort);
                String thisUsername = prefs.getString("USERNAME" + thePositionPlus, "AUserName");
                editor.putString("USERNAME" + thePosition, thisUsername);
                String thisPassword = prefs.getString("PASSWORD" + thePositionPlus, "");
                editor.putString("PASSWORD" + thePosition, thisPassword);
                Boolean useRsaKey = prefs.getBoolean("USERSAKEY" + thePositionPlus, false);
                editor.putBoolean("USERSAKEY" + thePosition, useRsaKey);
                String thersakey = prefs.getString("RSAKEYPATH" + thePositionPlus, "Error");
                editor.putString("RSAKEYPATH" + thePosition, thersakey);
                String thebuttontext = prefs.getString("BTNTEXT" + thePositionPlus, "");
                editor.putString("BTNTEXT" + thePosition, thebuttontext);
                String thebuttoncolor = prefs.getString("BTNCOLOR" + thePositionPlus, "");
                editor.putString("BTNCOLOR" + thePosition, thebuttoncolor);
                String thebuttoncommand = prefs.getString("COMMANDONE" + thePositionPlus, "");
                editor.putString("COMMANDONE" + thePosition, thebuttoncommand);
                Boolean showOutput = prefs.getBoolean("SHOWOUTPUT" + thePositionPlus, false);
                editor.putBoolean("SHOWOUTPUT" + thePosition, showOutput);
                Boolean askConfirmation = prefs.getBoolean("ASKFORCONFIRMATION" + thePositionPlus, false);
                editor.putBoolean("ASKFORCONFIRMATION" + thePosition, askConfirmation);

                // The image keys use contains instead of a default, so a source with no image
                // removes the target's key instead of leaving the deleted button's image behind.
                if (prefs.contains("BUTTONIMAGESTATE" + thePositionPlus)) {
                    Integer animagestate = prefs.getInt("BUTTONIMAGESTATE" + thePositionPlus, 1);
                    editor.putInt("BUTTONIMAGESTATE" + thePosition, animagestate);
                } else {
                    editor.remove("BUTTONIMAGESTATE" + thePosition);
                }
                if (prefs.contains("BUTTONIMAGEPATH" + thePositionPlus)) {
                    String animagepath = prefs.getString("BUTTONIMAGEPATH" + thePositionPlus, "");

                    editor.putString("BUTTONIMAGEPATH" + thePosition, animagepath);
                } else {
                    editor.remove("BUTTONIMAGEPATH" + thePosition);
                }

                String theaddasstatusbar = prefs.getString("ADDASTATUSBAR" + thePositionPlus, "");
                editor.putString("ADDASTATUSBAR" + thePosition, theaddasstatusbar);
                String thestatusbarlabel = prefs.getString("STATUSBARLABEL" + thePositionPlus, "");
                editor.putString("STATUSBARLABEL" + thePosition, thestatusbarlabel);

                Integer thebuttontype = prefs.getInt("THEBUTTONTYPE" + thePositionPlus, 1);
                editor.putInt("THEBUTTONTYPE" + thePosition, thebuttontype);
            }
            // The old last position's content has already been copied down, so all of its keys are
            // removed. If the deleted button was the last one, the loop runs zero times and only
            // this removal happens.
            editor.remove("PINGIP" + Integer.toString(counter));
            editor.remove("PORT" + Integer.toString(counter));
            editor.remove("USERNAME" + Integer.toString(counter));
            editor.remove("PASSWORD" + Integer.toString(counter));
            editor.remove("USERSAKEY" + Integer.toString(counter));
            editor.remove("RSAKEYPATH" + Integer.toString(counter));
            editor.remove("BTNTEXT" + Integer.toString(counter));
            editor.remove("BTNCOLOR" + Integer.toString(counter));
            editor.remove("COMMANDONE" + Integer.toString(counter));
            editor.remove("SHOWOUTPUT" + Integer.toString(counter));
            editor.remove("ASKFORCONFIRMATION" + Integer.toString(counter));

            editor.remove("BUTTONIMAGESTATE" + Integer.toString(counter));
            editor.remove("BUTTONIMAGEPATH" + Integer.toString(counter));
            editor.remove("ADDASTATUSBAR" + Integer.toString(counter));
            editor.remove("STATUSBARLABEL" + Integer.toString(counter));
            editor.remove("THEBUTTONTYPE" + Integer.toString(counter));
            // counter is decremented only after the removals above, because those keys are built
            // from the old count.
            counter = counter - 1;
            editor.putInt("NumberOfButtons", counter);
            // Rows shrink when the new count is even and above 1. For example, 5 becomes 4 and 3
            // rows become 2, while 2 becomes 1 and leaves the row count unchanged.
            if (counter % 2 == 0) {
                if (counter > 1) {

                    rowset = rowset - 1;
                    editor.putInt("NumberOfRows", rowset);
                }
            }


            // Commit the changes
            editor.commit();



        } else {
            String message = "The first button cannot be deleted.";
            showCustomToast(message);
        }
        finish();


    }


        /**
         * Swaps every stored field of this button with the one at the position below, so the
         * button moves one place towards the top. The form is not reloaded: it still shows the
         * same button, now at the new position. buttonnumberint follows it, so a later save or
         * another move targets the right keys.
         */
        public void movedown(View view) {

            Integer thebuttonnumber = buttonnumberint;

            // Position 1 cannot move lower; a toast is shown instead and nothing is written.
            if (thebuttonnumber > 1) {
                SharedPreferences.Editor editor = prefs.edit();

                String thePosition = (Integer.toString(thebuttonnumber));
                // Despite the name, this is the neighbour one position lower, for example 2 when
                // moving button 3.
                Integer thepositionplus = thebuttonnumber - 1;
                String thePositionPlus = (Integer.toString(thepositionplus));


                // Both values are read from committed prefs before either write lands in the
                // editor, so the swap needs no temporary keys. The same read-both-then-write-both
                // pattern repeats for each field below.
                String thisIP = prefs.getString("PINGIP" + thePosition, "host_or_IP_here");
                String thePlusIP = prefs.getString("PINGIP" + thePositionPlus, "host_or_IP_here");
                editor.putString("PINGIP" + thePosition, thePlusIP);
                editor.putString("PINGIP" + thePositionPlus, thisIP);


                String thisPort = prefs.getString("PORT" + thePosition, "22");
                String thePlusPort = prefs.getString("PORT" + thePositionPlus, "22");
                editor.putString("PORT" + thePosition, thePlusPort);
                editor.putString("PORT" + thePositionPlus, thisPort);

                String thisUsername = prefs.getString("USERNAME" + thePosition, "AUserName");
                String thePlusUsername = prefs.getString("USERNAME" + thePositionPlus, "AUserName");
                editor.putString("USERNAME" + thePosition, thePlusUsername);
                editor.putString("USERNAME" + thePositionPlus, thisUsername);

                String thisPassword = prefs.getString("PASSWORD" + thePosition, "");
                String thePlusPassword = prefs.getString("PASSWORD" + thePositionPlus, "");
                editor.putString("PASSWORD" + thePosition, thePlusPassword);
                editor.putString("PASSWORD" + thePositionPlus, thisPassword);

                Boolean useRsaKey = prefs.getBoolean("USERSAKEY" + thePosition, false);
                Boolean plusUseRsaKey = prefs.getBoolean("USERSAKEY" + thePositionPlus, false);
                editor.putBoolean("USERSAKEY" + thePosition, plusUseRsaKey);
                editor.putBoolean("USERSAKEY" + thePositionPlus, useRsaKey);

                // A missing key path reads as the four-letter string "null", and after the swap
                // that string is stored at the other position.
                String thersakey = prefs.getString("RSAKEYPATH" + thePosition, "null");
                String thePlusersakey = prefs.getString("RSAKEYPATH" + thePositionPlus, "null");
                editor.putString("RSAKEYPATH" + thePosition, thePlusersakey);
                editor.putString("RSAKEYPATH" + thePositionPlus, thersakey);

                String thebuttontext = prefs.getString("BTNTEXT" + thePosition, "");
                String thePlusbuttontext = prefs.getString("BTNTEXT" + thePositionPlus, "");
                editor.putString("BTNTEXT" + thePosition, thePlusbuttontext);
                editor.putString("BTNTEXT" + thePositionPlus, thebuttontext);


                String thebuttoncolor = prefs.getString("BTNCOLOR" + thePosition, "");
                String thePlusbuttoncolor = prefs.getString("BTNCOLOR" + thePositionPlus, "");
                editor.putString("BTNCOLOR" + thePosition, thePlusbuttoncolor);
                editor.putString("BTNCOLOR" + thePositionPlus, thebuttoncolor);

                String thebuttoncommand = prefs.getString("COMMANDONE" + thePosition, "");
                String thePlusbuttoncommand = prefs.getString("COMMANDONE" + thePositionPlus, "");
                editor.putString("COMMANDONE" + thePosition, thePlusbuttoncommand);
                editor.putString("COMMANDONE" + thePositionPlus, thebuttoncommand);

                Boolean showOutput = prefs.getBoolean("SHOWOUTPUT" + thePosition, false);
                Boolean plusShowOutput = prefs.getBoolean("SHOWOUTPUT" + thePositionPlus, false);
                editor.putBoolean("SHOWOUTPUT" + thePosition, plusShowOutput);
                editor.putBoolean("SHOWOUTPUT" + thePositionPlus, showOutput);


                Boolean askConfirmation = prefs.getBoolean("ASKFORCONFIRMATION" + thePosition, false);
                Boolean plusAskConfirmation = prefs.getBoolean("ASKFORCONFIRMATION" + thePositionPlus, false);
                editor.putBoolean("ASKFORCONFIRMATION" + thePosition, plusAskConfirmation);
                editor.putBoolean("ASKFORCONFIRMATION" + thePositionPlus, askConfirmation);

                // 100 acts as a marker for "no image state stored". onCreate maps only states 1 to
                // 3, so a real state never equals 100. For example, if only position 3 has state
                // 2, the swap writes 2 at position 2 and removes the key at 3.
                Integer imagestatedefault = 100;
                Integer buttonimage = prefs.getInt("BUTTONIMAGESTATE" + thePosition, imagestatedefault);
                Integer thePlusImage = prefs.getInt("BUTTONIMAGESTATE" + thePositionPlus, imagestatedefault);



                if (thePlusImage != 100) {
                    editor.putInt("BUTTONIMAGESTATE" + thePosition, thePlusImage);
                } else {
                    editor.remove("BUTTONIMAGESTATE" + thePosition);
                }

                if (buttonimage != 100) {
                    editor.putInt("BUTTONIMAGESTATE" + thePositionPlus, buttonimage);
                } else {
                    editor.remove("BUTTONIMAGESTATE" + thePositionPlus);
                }

                // "noimage" works as the same kind of absence marker for the path, so a missing
                // path moves as a removal instead of being stored as text.
                String buttonimagepath = prefs.getString("BUTTONIMAGEPATH" + thePosition, "noimage");
                String thePlusImagePath = prefs.getString("BUTTONIMAGEPATH" + thePositionPlus, "noimage");

                if (!thePlusImagePath.trim().equals("noimage")) {
                    editor.putString("BUTTONIMAGEPATH" + thePosition, thePlusImagePath);
                } else {
                    editor.remove("BUTTONIMAGEPATH" + thePosition);
                }

                if (!buttonimagepath.trim().equals("noimage")) {
                    editor.putString("BUTTONIMAGEPATH" + thePositionPlus, buttonimagepath);
                } else {
                    editor.remove("BUTTONIMAGEPATH" + thePositionPlus);
                }


                String addasstatusbar = prefs.getString("ADDASTATUSBAR" + thePosition, "");
                String pluseaddasstatusbar = prefs.getString("ADDASTATUSBAR" + thePositionPlus, "");
                editor.putString("ADDASTATUSBAR" + thePosition, pluseaddasstatusbar);
                editor.putString("ADDASTATUSBAR" + thePositionPlus, addasstatusbar);

                String statusbarlabel = prefs.getString("STATUSBARLABEL" + thePosition, "");
                String plusstatusbarlabel = prefs.getString("STATUSBARLABEL" + thePositionPlus, "");
                editor.putString("STATUSBARLABEL" + thePosition, plusstatusbarlabel);
                editor.putString("STATUSBARLABEL" + thePositionPlus, statusbarlabel);

                Integer thebuttontype = prefs.getInt("THEBUTTONTYPE" + thePosition, 1);
                Integer thePlusButtonType = prefs.getInt("THEBUTTONTYPE" + thePositionPlus, 1);
                editor.putInt("THEBUTTONTYPE" + thePosition, thePlusButtonType);
                editor.putInt("THEBUTTONTYPE" + thePositionPlus, thebuttontype);

                // The header shows the new position at once, for example "Button 2 Settings" after
                // moving button 3; onResume rebuilds it from buttonnumberint.
                TextView bheader = findViewById(R.id.generalheader);
                String newButtonNumber = (Integer.toString(thebuttonnumber - 1));
                bheader.setText("Button " + newButtonNumber + " Settings");

                 // Commit first, then update the in-memory position so it matches the committed
                 // layout.
                 editor.commit();
                 buttonnumberint = buttonnumberint - 1;
            } else {
                String message = "Button is now in position one and cannot be moved further down the list.";
                showCustomToast(message);

            }
        }

        /**
         * The mirror image of movedown: swaps every stored field with the next higher position,
         * moving the button one place towards the end, and follows it with buttonnumberint.
         */
        public void moveup(View view) {

            Integer thebuttonnumber = buttonnumberint;

            // The last position, equal to counter, has no higher neighbour; a toast is shown
            // instead.
            if (thebuttonnumber < counter) {
                SharedPreferences.Editor editor = prefs.edit();

                String thePosition = (Integer.toString(thebuttonnumber));
                // The neighbour one position higher, for example 4 when moving button 3.
                Integer thepositionplus = thebuttonnumber + 1;
                String thePositionPlus = (Integer.toString(thepositionplus));


                String thisIP = prefs.getString("PINGIP" + thePosition, "host_or_IP_here");
                String thePlusIP = prefs.getString("PINGIP" + thePositionPlus, "host_or_IP_here");
                editor.putString("PINGIP" + thePosition, thePlusIP);
                editor.putString("PINGIP" + thePositionPlus, thisIP);


                String thisPort = prefs.getString("PORT" + thePosition, "22");
                String thePlusPort = prefs.getString("PORT" + thePositionPlus, "22");
                editor.putString("PORT" + thePosition, thePlusPort);
                editor.putString("PORT" + thePositionPlus, thisPort);

                String thisUsername = prefs.getString("USERNAME" + thePosition, "AUserName");
                String thePlusUsername = prefs.getString("USERNAME" + thePositionPlus, "AUserName");
                editor.putString("USERNAME" + thePosition, thePlusUsername);
                editor.putString("USERNAME" + thePositionPlus, thisUsername);

                String thisPassword = prefs.getString("PASSWORD" + thePosition, "");
                String thePlusPassword = prefs.getString("PASSWORD" + thePositionPlus, "");
                editor.putString("PASSWORD" + thePosition, thePlusPassword);
                editor.putString("PASSWORD" + thePositionPlus, thisPassword);

                Boolean useRsaKey = prefs.getBoolean("USERSAKEY" + thePosition, false);
                Boolean plusUseRsaKey = prefs.getBoolean("USERSAKEY" + thePositionPlus, false);
                editor.putBoolean("USERSAKEY" + thePosition, plusUseRsaKey);
                editor.putBoolean("USERSAKEY" + thePositionPlus, useRsaKey);

                String thersakey = prefs.getString("RSAKEYPATH" + thePosition, "null");
                String thePlusersakey = prefs.getString("RSAKEYPATH" + thePositionPlus, "null");
                editor.putString("RSAKEYPATH" + thePosition, thePlusersakey);
                editor.putString("RSAKEYPATH" + thePositionPlus, thersakey);

                String thebuttontext = prefs.getString("BTNTEXT" + thePosition, "");
                String thePlusbuttontext = prefs.getString("BTNTEXT" + thePositionPlus, "");
                editor.putString("BTNTEXT" + thePosition, thePlusbuttontext);
                editor.putString("BTNTEXT" + thePositionPlus, thebuttontext);


                String thebuttoncolor = prefs.getString("BTNCOLOR" + thePosition, "");
                String thePlusbuttoncolor = prefs.getString("BTNCOLOR" + thePositionPlus, "");
                editor.putString("BTNCOLOR" + thePosition, thePlusbuttoncolor);
                editor.putString("BTNCOLOR" + thePositionPlus, thebuttoncolor);

                String thebuttoncommand = prefs.getString("COMMANDONE" + thePosition, "");
                String thePlusbuttoncommand = prefs.getString("COMMANDONE" + thePositionPlus, "");
                editor.putString("COMMANDONE" + thePosition, thePlusbuttoncommand);
                editor.putString("COMMANDONE" + thePositionPlus, thebuttoncommand);

                Boolean showOutput = prefs.getBoolean("SHOWOUTPUT" + thePosition, false);
                Boolean plusShowOutput = prefs.getBoolean("SHOWOUTPUT" + thePositionPlus, false);
                editor.putBoolean("SHOWOUTPUT" + thePosition, plusShowOutput);
                editor.putBoolean("SHOWOUTPUT" + thePositionPlus, showOutput);


                Boolean askConfirmation = prefs.getBoolean("ASKFORCONFIRMATION" + thePosition, false);
                Boolean plusAskConfirmation = prefs.getBoolean("ASKFORCONFIRMATION" + thePositionPlus, false);
                editor.putBoolean("ASKFORCONFIRMATION" + thePosition, plusAskConfirmation);
                editor.putBoolean("ASKFORCONFIRMATION" + thePositionPlus, askConfirmation);

                // Same marker logic as movedown: 100 stands for an absent image state, so absence
                // is carried across the swap as a removal.
                Integer imagestatedefault = 100;
                Integer buttonimage = prefs.getInt("BUTTONIMAGESTATE" + thePosition, imagestatedefault);
                Integer thePlusImage = prefs.getInt("BUTTONIMAGESTATE" + thePositionPlus, imagestatedefault);



                if (thePlusImage != 100) {
                    editor.putInt("BUTTONIMAGESTATE" + thePosition, thePlusImage);
                } else {
                    editor.remove("BUTTONIMAGESTATE" + thePosition);
                }

                if (buttonimage != 100) {
                    editor.putInt("BUTTONIMAGESTATE" + thePositionPlus, buttonimage);
                } else {
                    editor.remove("BUTTONIMAGESTATE" + thePositionPlus);
                }

                // "noimage" marks an absent path, so positions without an image keep no
                // BUTTONIMAGEPATH key after the swap.
                String buttonimagepath = prefs.getString("BUTTONIMAGEPATH" + thePosition, "noimage");
                String thePlusImagePath = prefs.getString("BUTTONIMAGEPATH" + thePositionPlus, "noimage");

                if (!thePlusImagePath.trim().equals("noimage")) {
                    editor.putString("BUTTONIMAGEPATH" + thePosition, thePlusImagePath);
                } else {
                    editor.remove("BUTTONIMAGEPATH" + thePosition);
                }

                if (!buttonimagepath.trim().equals("noimage")) {
                    editor.putString("BUTTONIMAGEPATH" + thePositionPlus, buttonimagepath);
                } else {
                    editor.remove("BUTTONIMAGEPATH" + thePositionPlus);
                }


                String addasstatusbar = prefs.getString("ADDASTATUSBAR" + thePosition, "");
                String pluseaddasstatusbar = prefs.getString("ADDASTATUSBAR" + thePositionPlus, "");
                editor.putString("ADDASTATUSBAR" + thePosition, pluseaddasstatusbar);
                editor.putString("ADDASTATUSBAR" + thePositionPlus, addasstatusbar);

                String statusbarlabel = prefs.getString("STATUSBARLABEL" + thePosition, "");
                String plusstatusbarlabel = prefs.getString("STATUSBARLABEL" + thePositionPlus, "");
                editor.putString("STATUSBARLABEL" + thePosition, plusstatusbarlabel);
                editor.putString("STATUSBARLABEL" + thePositionPlus, statusbarlabel);

                Integer thebuttontype = prefs.getInt("THEBUTTONTYPE" + thePosition, 1);
                Integer thePlusButtonType = prefs.getInt("THEBUTTONTYPE" + thePositionPlus, 1);
                editor.putInt("THEBUTTONTYPE" + thePosition, thePlusButtonType);
                editor.putInt("THEBUTTONTYPE" + thePositionPlus, thebuttontype);

                // Updates the header to the new position, for example "Button 4 Settings" after
                // moving button 3.
                TextView bheader = findViewById(R.id.generalheader);
                String newButtonNumber = (Integer.toString(thebuttonnumber + 1));
                bheader.setText("Button " + newButtonNumber + " Settings");

                editor.commit();
                // Keeps the in-memory position in step with the committed swap, so a later save
                // writes to the button's new keys.
                buttonnumberint = buttonnumberint + 1;
            } else {
                String message = "Button is now the last button in the list and cannot be moved further.";
                showCustomToast(message);
            }
        }

        /**
         * rawbuttonnumber is the extra exactly as received; buttonnumberint is the position in the
         * range 0 to 999 used for every key, and it changes when moveup or movedown run.
         */
        int rawbuttonnumber;
        int buttonnumberint = 1;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_button_settings);

            // The button number is passed with a possible offset of multiples of 1000
            Bundle intent = getIntent().getExtras();
            // The launching intent must carry an extras bundle. getInt returns 0 when
            // "thebuttonnumber" is absent. For example, a raw value of 2005 gives position 5
            // below.
            rawbuttonnumber = intent.getInt("thebuttonnumber");
            buttonnumberint = rawbuttonnumber % 1000;
            buttonnumber = Integer.toString(buttonnumberint);


            // All button fields and the global counts live in this one private preferences file.
            prefs = getSharedPreferences("natsappsettings", MODE_PRIVATE);

            // The encoded master password is kept as stored and only decoded when a password is
            // encrypted or decrypted.
            if (prefs.contains("MasterPassword")) {
                mpw = prefs.getString("MasterPassword", null);
            } else {
                mpw = null;
            }
            // Both counts default to 1 when absent, which matches a single first button on one
            // row.
            if (prefs.contains("NumberOfRows")) {
                rowset = (prefs.getInt("NumberOfRows", 1));


            } else {
                rowset = 1;

            }
            if (prefs.contains("NumberOfButtons")) {
                counter = (prefs.getInt("NumberOfButtons", 1));

            } else {
                counter = 1;

            }
            // Override mode makes the other SSH buttons reuse position 1's connection settings.
            // onResume and the WOL toggle also read this flag.
            if (prefs.contains("overridemode")) {

                override = (prefs.getBoolean("overridemode", false));
            } else {
                override = false;
            }

            prefs = getSharedPreferences("natsappsettings", MODE_PRIVATE);

            IP = findViewById(R.id.PINGIP1);

            PORT = findViewById(R.id.PORT);

            USERNAME = findViewById(R.id.USERNAME1);

            PASSWORD = findViewById(R.id.PASSWORD1);

            usersakeycheckbox = findViewById(R.id.usersakeycheckbox);

            BTNTEXT = findViewById(R.id.BTNTEXT);

            COMMAND = findViewById(R.id.COMMAND);

            showoutputcb = findViewById(R.id.showoutputcb);
            askforconfirmationcb = findViewById(R.id.askforconfirmationcb);
            colorspinner = findViewById(R.id.colorspinner);

            Button browseforkey = findViewById(R.id.browseforrsakeybutton);

            buttonlabelspinner = findViewById(R.id.buttonlabelspinner);

            statusbarlabelET = findViewById(R.id.statusbartextET);

            usebuttonforwol = findViewById(R.id.usebuttonforwol);

            buttonimagespinner = findViewById(R.id.buttonimagespinner);

            // Check if the button type is WOL
            String IDstring = "THEBUTTONTYPE" + buttonnumber;
            // Type 2 marks WOL. This flag decides both whether override applies and whether the
            // WOL layout is set up at the end of onCreate.
            boolean isWol = false;
            if (prefs.contains(IDstring)) {
                Integer IDInteger = (prefs.getInt(IDstring, 1));
                if (IDInteger == 2) {
                    usebuttonforwol.setChecked(true);
                    isWol = true;
                }
            }
            // Only position 1 gets this longer warning, because override mode draws its connection
            // settings from that button.
            if (buttonnumberint == 1) {
                usebuttonforwol.setText("Convert this button into a WOL button! Use this button to send a WOL packet instead of an SSH command. \n\n" +
                        "WARNING: This is the very first button. Enabling WOL on this button will automatically disable OVERRIDE mode if it is being used as the two cannot be used together! If you're not using OVERRIDE mode then feel free to crack on.");
            }

            // Override Mode
            if (override && buttonnumberint != 1 && !isWol) {

                // Override applies only to SSH buttons other than the first. Their host, port,
                // user, password and key come from position 1, for example the key "PINGIP1", and
                // are shown read-only.
                if (prefs.contains("PINGIP" + 1)) {
                    IP.setText(prefs.getString("PINGIP" + 1, ""));
                    // Kept so that turning WOL off again in changebuttontoWOLbutton2 can put
                    // position 1's address back.
                    savedIP = (prefs.getString("PINGIP" + 1, ""));
                }
                if (prefs.contains("PORT" + 1)) {
                    PORT.setText(prefs.getString("PORT" + 1, ""));
                }
                if (prefs.contains("USERNAME" + 1)) {
                    USERNAME.setText(prefs.getString("USERNAME" + 1, ""));
                }
                if (prefs.contains("PASSWORD" + 1)) {
                    String thebuttonpw = prefs.getString("PASSWORD" + 1, "");

                    try {
                        // This must derive the key exactly as the encrypt paths do: decode, UTF-8,
                        // SHA-1, then the first 16 bytes. If decoding or decryption throws, the
                        // password field keeps whatever it had, which is empty on a fresh layout.
                        String plainMasterPassword = MasterKeyHasher.decode(mpw);
                        byte[] key = plainMasterPassword.getBytes("UTF-8");
                        MessageDigest digest = MessageDigest.getInstance("SHA-1");
                        key = digest.digest(key);
                        key = Arrays.copyOf(key, 16);
                        thebuttonpw = AesCipher.decrypt(thebuttonpw, key);
                        PASSWORD.setText(thebuttonpw);
                    } catch (Exception e) {

                    }

                }
                if (prefs.contains("USERSAKEY" + 1)) {
                    usersakeycheckbox.setChecked((prefs.getBoolean("USERSAKEY" + 1, false)));
                }
                if (prefs.contains("RSAKEYPATH" + 1)) {
                    // rsakey takes position 1's key path, so saving this button stores that path
                    // under its own position.
                    rsakey = (prefs.getString("RSAKEYPATH" + 1, ""));
                }

                // The fields are disabled, but onclicksave still writes their contents, which are
                // position 1's values, into this position's keys.
                IP.setEnabled(false);
                PORT.setEnabled(false);
                USERNAME.setEnabled(false);
                usersakeycheckbox.setEnabled(false);
                browseforkey.setClickable(false);
                browseforkey.setEnabled(false);
                PASSWORD.setEnabled(false);
            } else {

                // Normal mode: each field loads from this button's own keys, and fields whose key
                // is absent keep their layout defaults.
                if (prefs.contains("PINGIP" + buttonnumber)) {
                    IP.setText(prefs.getString("PINGIP" + buttonnumber, ""));
                }
                if (prefs.contains("PORT" + buttonnumber)) {
                    PORT.setText(prefs.getString("PORT" + buttonnumber, ""));
                }
                if (prefs.contains("USERNAME" + buttonnumber)) {
                    USERNAME.setText(prefs.getString("USERNAME" + buttonnumber, ""));
                }
                if (prefs.contains("PASSWORD" + buttonnumber)) {
                    String thebuttonpw = prefs.getString("PASSWORD" + buttonnumber, "");
                    // Same key derivation as the encrypt paths. If decoding or decryption throws,
                    // the password box stays empty.
                    try {
                        String plainMasterPassword = MasterKeyHasher.decode(mpw);
                        byte[] key = plainMasterPassword.getBytes("UTF-8");
                        MessageDigest digest = MessageDigest.getInstance("SHA-1");
                        key = digest.digest(key);
                        key = Arrays.copyOf(key, 16);
                        thebuttonpw = AesCipher.decrypt(thebuttonpw, key);
                        PASSWORD.setText(thebuttonpw);
                    } catch (Exception e) {

                    }

                }
                // The browse button's state follows the stored key flag. When the flag is absent,
                // the button keeps its layout default.
                if (prefs.contains("USERSAKEY" + buttonnumber)) {
                    usersakeycheckbox.setChecked((prefs.getBoolean("USERSAKEY" + buttonnumber, false)));

                    if (usersakeycheckbox.isChecked()) {
                        browseforkey.setClickable(true);
                        browseforkey.setEnabled(true);
                    } else {
                        browseforkey.setClickable(false);
                        browseforkey.setEnabled(false);
                    }
                }

                if (prefs.contains("RSAKEYPATH" + buttonnumber)) {
                    rsakey = (prefs.getString("RSAKEYPATH" + buttonnumber, ""));
                }

                // These are enabled explicitly because the override branch is the only other one
                // and disables them.
                IP.setEnabled(true);
                PORT.setEnabled(true);
                USERNAME.setEnabled(true);
                usersakeycheckbox.setEnabled(true);
                PASSWORD.setEnabled(true);
            }


            // The fields from here on load from this position in both override and normal mode.
            if (prefs.contains("BTNTEXT" + buttonnumber)) {
                BTNTEXT.setText(prefs.getString("BTNTEXT" + buttonnumber, ""));
            }

            // Stored states 1 to 3 select the matching spinner entry. Any other value leaves the
            // spinner at its default selection.
            if (prefs.contains("BUTTONIMAGESTATE" + buttonnumber)) {
                Integer theimagenumber = (prefs.getInt("BUTTONIMAGESTATE" + buttonnumber, 0));
                switch (theimagenumber) {
                    case 1:
                        buttonimagespinner.setSelection(1);
                        break;
                    case 2:
                        buttonimagespinner.setSelection(2);
                        break;
                    case 3:
                        buttonimagespinner.setSelection(3);
                        break;
                }
            }

            // Only the file name is shown, taken after the last "/". For example,
            // ".../pictures/icon.png" shows "icon.png".
            if (prefs.contains("BUTTONIMAGEPATH" + buttonnumber)) {
                theimagepath = (prefs.getString("BUTTONIMAGEPATH" + buttonnumber, ""));

                String[] imagepathsplit = theimagepath.split("/");
                String imagefilename = imagepathsplit[imagepathsplit.length - 1];
                TextView imageFileNameView = findViewById(R.id.buttonimagefilename);
                imageFileNameView.setText("Current Image File: " + imagefilename);
            }
            if (prefs.contains("BTNCOLOR" + buttonnumber)) {
                String selectedtheme = prefs.getString("BTNCOLOR" + buttonnumber, "");
                if (selectedtheme.contains("Custom")) {

                    // For "Custom:#12AB34", the part after the colon, "#12AB34", becomes
                    // customcolor and tints the picker button. The theme name is then reduced to
                    // "Custom" for the switch.
                    customcolor = selectedtheme.split(":")[1];
                    Button pickcustomcolor = findViewById(R.id.pickcustomcolor);
                    pickcustomcolor.setBackgroundColor(Color.parseColor(customcolor));
                    selectedtheme = "Custom";
                }

                // Each stored colour name maps to a fixed spinner index, and any unknown name
                // falls back to index 0. These indices must stay aligned with the spinner's
                // entries; 14 for Custom is also used by startbuttoncolorpicker.
                switch (selectedtheme) {
                    case "Green":
                        colorspinner.setSelection(2);
                        break;
                    case "Blue":
                        colorspinner.setSelection(1);
                        break;
                    case "Orange":
                        colorspinner.setSelection(4);
                        break;
                    case "Grey":
                        colorspinner.setSelection(3);
                        break;
                    case "Purple":
                        colorspinner.setSelection(5);
                        break;
                    case "Off White":
                        colorspinner.setSelection(8);
                        break;
                    case "Red":
                        colorspinner.setSelection(6);
                        break;
                    case "Teal":
                        colorspinner.setSelection(7);
                        break;
                    case "Square Black Outline":
                        colorspinner.setSelection(11);
                        break;
                    case "Square White Outline":
                        colorspinner.setSelection(10);
                        break;
                    case "Translucent Blue":
                        colorspinner.setSelection(12);
                        break;
                    case "Translucent White":
                        colorspinner.setSelection(13);
                        break;
                    case "Custom":
                        colorspinner.setSelection(14);
                        break;
                    case "Clear":
                        colorspinner.setSelection(9);
                        break;
                    case "Invisible":
                        colorspinner.setSelection(15);
                        break;
                    default:
                        colorspinner.setSelection(0);
                        break;

                }

            } else {
                // With no stored colour, the first spinner entry is selected.
                colorspinner.setSelection(0);
            }


            if (prefs.contains("COMMANDONE" + buttonnumber)) {
                COMMAND.setText(prefs.getString("COMMANDONE" + buttonnumber, ""));
            }
            if (prefs.contains("SHOWOUTPUT" + buttonnumber)) {
                showoutputcb.setChecked((prefs.getBoolean("SHOWOUTPUT" + buttonnumber, false)));
            }
            if (prefs.contains("ASKFORCONFIRMATION" + buttonnumber)) {
                askforconfirmationcb.setChecked((prefs.getBoolean("ASKFORCONFIRMATION" + buttonnumber, false)));
            }
            // Maps the stored label option text to its spinner index. Unknown text selects 0.
            if (prefs.contains("ADDASTATUSBAR" + buttonnumber)) {
                String thebuttonlabelC = (prefs.getString("ADDASTATUSBAR" + buttonnumber, ""));
                switch (thebuttonlabelC) {

                    case "Add a Clear Label":
                        buttonlabelspinner.setSelection(2);
                        break;
                    case "Add a Label":
                        buttonlabelspinner.setSelection(1);
                        break;
                    case "Add a Status Bar":
                        buttonlabelspinner.setSelection(3);
                        break;
                    default:
                        buttonlabelspinner.setSelection(0);
                        break;
                }
            }
            if (prefs.contains("STATUSBARLABEL" + buttonnumber)) {
                statusbarlabelET.setText(prefs.getString("STATUSBARLABEL" + buttonnumber, ""));
            }

            // Sets up the WOL layout for a stored WOL button. Unlike changebuttontoWOLbutton2, it
            // clears nothing and does not force port 9, so the loaded MAC, text and port stay in
            // place.
            if (isWol) {

                TextView buttontype = findViewById(R.id.buttontype);
                TextView wolstring = findViewById(R.id.textView8);
                TextView porttext = findViewById(R.id.porttextview);
                TextView usernametext = findViewById(R.id.textView4);
                TextView passwordtext = findViewById(R.id.textView5);
                // Aliases of the fields bound above, named to match the local names used in
                // changebuttontoWOLbutton2.
                CheckBox usesshkeycheckbox = usersakeycheckbox;
                Button browseforkeybutton = findViewById(R.id.browseforrsakeybutton);
                TextView sshkeypasswordhinttv = findViewById(R.id.sshkeypasswordhint);
                TextView macPlus = findViewById(R.id.textView6);
                TextView buttonTextField = findViewById(R.id.BTNTEXT);
                CheckBox wolInfo = usebuttonforwol;
                TextView macEditTExt = COMMAND;
                EditText usernameeditText = USERNAME;
                EditText passwordeditText = PASSWORD;
                CheckBox showOutputCheckBox = showoutputcb;
                TextView hintstextview = findViewById(R.id.hints);
                TextView hintstextview2 = findViewById(R.id.textView3);
                TextView howToText = findViewById(R.id.howtosduo);

                    buttontype.setText("WOL Button");
                    wolstring.setText("Broadcast:");
                    wolstring.setHint("eg: 192.168.1.255");

                    usernametext.setVisibility(View.INVISIBLE);
                    usernameeditText.setVisibility(View.GONE);
                    passwordtext.setVisibility(View.GONE);
                    passwordeditText.setVisibility(View.GONE);
                    usesshkeycheckbox.setVisibility(View.GONE);
                    browseforkeybutton.setVisibility(View.GONE);
                    sshkeypasswordhinttv.setVisibility(View.GONE);
                    showOutputCheckBox.setVisibility(View.GONE);
                    buttonTextField.setHint("WOL Button Text Here");

                    macPlus.setText("MAC:");


                    macEditTExt.setHint("eg: 00a9a123120d");
                    // The same 17-character limit as the toggle handler, enough for a MAC with
                    // separators such as "00:a9:a1:23:12:0d".
                    macEditTExt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
                    wolInfo.setText("\nUncheck the box below to turn this button back into a standard SSH button. \n \n" +
                            "Top Tip: When using this button to send a WOL packet you MUST enter the BROADCAST address of " +
                            "your network in the broadcast box NOT the IP address of your device. This is to ensure " +
                            "that the device can still be reached if your router drops its ARP cache.");

                    hintstextview.setVisibility(View.GONE);
                    hintstextview2.setVisibility(View.GONE);

                    howToText.setVisibility(View.GONE);



            }
        }

            @Override
            public boolean onCreateOptionsMenu(Menu menu) {
                // Returns true without adding any items, so this activity contributes no menu
                // entries.
                return true;
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                // Handle action bar item clicks here.
                int id = item.getItemId();

                //noinspection SimplifiableIfStatement
                if (id == R.id.action_settings) {
                    // action_settings is consumed with no action; every other item, such as the
                    // home button, goes to the superclass.
                    return true;
                }

                return super.onOptionsItemSelected(item);
            }

        /**
         * Declared here, but set in onCreate before any use. changebuttontoWOLbutton2 and onResume
         * read it.
         */
        Boolean override = false;



        @Override
        public void onPause() {
            // Nothing is saved on pause; changes persist only through the explicit save, clone,
            // delete and move actions.
            super.onPause();

        }


        @Override
        public void onResume() {
            super.onResume();
            TextView t = findViewById(R.id.generalheader);
            // The header is rebuilt from buttonnumberint on each resume, so it reflects any moves
            // made earlier in this session.
            t.setText("Button " + Integer.toString(buttonnumberint) + " Settings");
            // Keeps the soft keyboard hidden when the screen comes back into view, instead of
            // focusing the first field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            if (override) {

                // A local plain toast, separate from the custom toast field.
                Toast toast = Toast.makeText(getApplicationContext(), "Just a reminder - override mode is currently enabled.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }

        }

        public void onclickclose(View view) {
            // Closes without writing anything, so unsaved edits are discarded.
            finish();
        }

        /**
         * Writes every form field to the keys of the current position and commits, then closes.
         * With override on, the disabled connection fields hold position 1's values, and those are
         * what get written.
         */
        public void onclicksave(View view) {
            CheckBox WOL = findViewById(R.id.usebuttonforwol);
            Boolean usewol = WOL.isChecked();
            // Recomputed because moveup and movedown change buttonnumberint after onCreate set
            // buttonnumber.
            buttonnumber = Integer.toString(buttonnumberint);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PINGIP" + buttonnumber, IP.getText().toString());
            editor.putString("PORT" + buttonnumber, PORT.getText().toString());
            editor.putString("USERNAME" + buttonnumber, USERNAME.getText().toString());
            String thebuttonpw = PASSWORD.getText().toString();
            // The key is derived as in duplicatebutton: SHA-1 of the decoded master password, cut
            // to 16 bytes. On any exception nothing is put under PASSWORD, so the previously
            // committed value for this position stays unchanged.
            try {
                String plainMasterPassword = MasterKeyHasher.decode(mpw);
                byte[] key = plainMasterPassword.getBytes("UTF-8");
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                key = digest.digest(key);
                key = Arrays.copyOf(key, 16);
                thebuttonpw = AesCipher.encrypt(thebuttonpw, key);
                editor.putString("PASSWORD" + buttonnumber, thebuttonpw);
            } catch (Exception e) {

            }

            editor.putBoolean("USERSAKEY" + buttonnumber, usersakeycheckbox.isChecked());



            editor.putString("RSAKEYPATH" + buttonnumber, rsakey);


            editor.putString("BTNTEXT" + buttonnumber, BTNTEXT.getText().toString());
            if (usewol) {
                // Store the MAC address without separators
                String wolcommand = COMMAND.getText().toString().replace("-","").replace(":", "");
                // For example, "00:a9:a1:23:12:0d" or "00-a9-a1-23-12-0d" is stored as
                // "00a9a123120d", 12 characters.
                editor.putString("COMMANDONE" + buttonnumber, wolcommand);
            } else {
                editor.putString("COMMANDONE" + buttonnumber, COMMAND.getText().toString());
            }

            editor.putBoolean("SHOWOUTPUT" + buttonnumber, showoutputcb.isChecked());
            editor.putBoolean("ASKFORCONFIRMATION" + buttonnumber, askforconfirmationcb.isChecked());
            // "No Image" removes both image keys, so an image chosen earlier does not linger. Any
            // other option stores the spinner index and the chosen path.
            if (!buttonimagespinner.getSelectedItem().toString().trim().equals("No Image")) {
                editor.putInt("BUTTONIMAGESTATE" + buttonnumber, buttonimagespinner.getSelectedItemPosition());
                editor.putString("BUTTONIMAGEPATH" + buttonnumber, theimagepath);
            } else {
                editor.remove("BUTTONIMAGESTATE" + buttonnumber);
                editor.remove("BUTTONIMAGEPATH" + buttonnumber);
            }
            if (colorspinner.getSelectedItem().toString().equals("Custom")) {
                // Stored as "Custom:" plus the hex value, the same format onCreate and
                // duplicatebutton use.
                editor.putString("BTNCOLOR" + buttonnumber, "Custom" + ":" + customcolor);
            } else {
                editor.putString("BTNCOLOR" + buttonnumber, colorspinner.getSelectedItem().toString());
            }

            editor.putString("ADDASTATUSBAR" + buttonnumber, buttonlabelspinner.getSelectedItem().toString());
            editor.putString("STATUSBARLABEL" + buttonnumber, statusbarlabelET.getText().toString());
            if (usebuttonforwol.isChecked()) {
                editor.putInt("THEBUTTONTYPE" + buttonnumber, 2);
            } else {
                editor.putInt("THEBUTTONTYPE" + buttonnumber, 1);
            }


            // Synchronous commit, so the caller sees the new values as soon as this activity
            // finishes.
            editor.commit();
            finish();
        }



        /**
         * The browse button follows the key checkbox. Unticking it does not clear rsakey, so a
         * chosen path is still saved.
         */
        public void onusersakeycheckboxcheck(View view) {

            CheckBox useKeyCheckBox = findViewById(R.id.usersakeycheckbox);
            Button browseforkey = findViewById(R.id.browseforrsakeybutton);
            Boolean useKey = useKeyCheckBox.isChecked();


            // setClickable and setEnabled are both set so the button neither reacts nor looks
            // active when keys are off.
            browseforkey.setClickable(useKey);
            browseforkey.setEnabled(useKey);

        }

        public void selectanimage(View view) {
            String directory = "/pictures";
            String imageDirPath = getExternalFilesDir(null) + directory;
            final File yourDir = new File(imageDirPath);
            // The prefix is stripped for display only; the File keeps the full app-specific path.
            String message = "\nImage files should be copied to \n\n'" + imageDirPath.replaceAll("/storage/emulated/0/", "") +
                    "'\n\nPNG and JPG files should both work. You should then be able to select them below." ;

            // This only catches errors while building or showing the dialog. The selection
            // callback runs later and is not covered.
            try {
                FilePickerDialog mDialog = new FilePickerDialog(yourDir, "Choose an Image File", message, this);

                mDialog.setListener(new FilePickerDialog.OnFileSelectedListener() {
                    @Override
                    public void onFileSelected(File file) {
                        // The size is rounded down to whole kilobytes. For example, 102399 bytes
                        // gives 99 and is accepted, while 102400 gives 100 and is rejected.
                        long fileSize = file.length() / 1024;
                        String fileStringSize = Long.toString(fileSize);

                        if (fileSize < 100) {
                            // Only the path is kept here. The stored image state comes from the
                            // spinner when the button is saved.
                            theimagepath = file.getPath().toString();
                            String[] imagepathsplit = theimagepath.split("/");
                            String imagefilename = imagepathsplit[imagepathsplit.length - 1];
                            TextView imageFileNameView = findViewById(R.id.buttonimagefilename);
                            imageFileNameView.setText("Current Image File: " + imagefilename);


                        } else {
                            Toast toast;
                            toast = Toast.makeText(getApplicationContext(), fileStringSize + "KB file size is too big. Try something smaller than 100 Kilobytes ", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                        }
                    }
                }).show();
            } catch (Exception e) {
                Toast toast;
                // A fixed error toast; the exception itself is not reported.
                toast = Toast.makeText(getApplicationContext(), "Error trying to open image file - 28461", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        }
        // Show a color picker
        public void startbuttoncolorpicker(View view) {
            ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, -1, new ColorPickerDialog.OnColorSelectedListener() {

                @Override
                public void onColorSelected(int color) {

                    // The mask drops the alpha byte and %06X pads to six hex digits. For example,
                    // 0xFF12AB34 becomes "#12AB34" and 0xFF0000FF becomes "#0000FF".
                    customcolor = String.format("#%06X", (0xFFFFFF & color));
                    Button pickcustomcolor = findViewById(R.id.pickcustomcolor);
                    pickcustomcolor.setBackgroundColor(Color.parseColor(customcolor));

                    // Index 14 is the Custom entry that onCreate uses, so choosing a colour also
                    // selects Custom and a save stores "Custom:" plus this value.
                    colorspinner.setSelection(14);

                }
            });
            colorPickerDialog.show();
        }
    }
