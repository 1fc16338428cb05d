/*
 * Drives the main screen of an Android app that turns each configured button into an SSH command
 * or a Wake-on-LAN packet, and shows whether chosen hosts answer pings. onResume reads
 * SharedPreferences into fields, loadButtonSettings fills the per-button parallel lists
 * (zero-based slot i holds the keys ending in i + 1), and buildButtonGrid turns those lists into
 * views whose ids encode the slot: 1001 + slot for buttons, 3001 + slot for progress bars, 600001
 * to 600004 for the fixed ping rows and 600005 + slot for status-bar images. runSshCommand and
 * pingHost post every view change through runOnUiThread, and a Timer started in onResume and
 * cancelled in onPause runs PingTimerTask every five seconds to ping hosts on new threads. A
 * failed strict host-key check leaves hostKey, hostKeyFingerprint and currentHost set for the add
 * and mismatch dialogs, which append to or prune the known_hosts file that ensureKnownHostsFile
 * places in the external files directory.
 */
package uk.co.ralralia.raspberrysshlite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import app.support.AesCipher;
import app.support.AssetCopier;
import support.ButtonDeleter;
import app.support.EulaDialog;
import app.support.FaqDialog;
import app.support.FileUtils;
import app.support.FirstUseTipsDialog;
import app.support.HelpDialog;
import app.support.MasterKeyHasher;
import app.support.OldSaveFileDialog;
import preferences.AppPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MainActivity2 extends AppCompatActivity {
    /**
     * Parallel per-button lists: index i in each list belongs to the button whose preference keys
     * end in i + 1. loadButtonSettings clears and refills all of them together, so after it runs
     * each holds numberOfButtons entries and an index valid in one is valid in all.
     */
    ArrayList<String> pingIps = new ArrayList<>();
    ArrayList<String> usernames = new ArrayList<>();
    /**
     * Holds the PASSWORD preference as stored, which runSshCommand treats as AES ciphertext and
     * decrypts with a key built from masterPassword.
     */
    ArrayList<String> passwords = new ArrayList<>();
    /**
     * True means the button authenticates with the key file in rsaKeyPaths, where the decrypted
     * password becomes that key's passphrase; false means plain password login.
     */
    ArrayList<Boolean> useSshKeyFlags = new ArrayList<>();
    /**
     * A missing key loads as the four-letter text "null" rather than a Java null.
     */
    ArrayList<String> rsaKeyPaths = new ArrayList<>();
    ArrayList<String> buttonLabels = new ArrayList<>();
    ArrayList<String> commands = new ArrayList<>();
    ArrayList<String> ports = new ArrayList<>();
    ArrayList<Boolean> showOutputFlags = new ArrayList<>();
    /**
     * Colour names such as "Blue" or "Invisible", or "Custom:#RRGGBB" for a picked colour;
     * buildButtonGrid splits the custom form at the colon and uses the raspberry drawable for any
     * name it does not know.
     */
    ArrayList<String> buttonColors = new ArrayList<>();
    ArrayList<Boolean> askConfirmationFlags = new ArrayList<>();
    /**
     * Selects the extra row drawn above a button: "Add a Label", "Add a Clear Label" or "Add a
     * Status Bar"; any other value, including the default "Nothing Set", adds nothing.
     * PingTimerTask pings a button's host only for "Add a Status Bar".
     */
    ArrayList<String> buttonActions = new ArrayList<>();
    /**
     * Text for the label or status bar chosen by buttonActions; buildButtonGrid prefixes it with a
     * space.
     */
    ArrayList<String> statusBarLabels = new ArrayList<>();
    /**
     * Button type, lowest value 1; onResume switches override mode off when button 1 has type 2.
     */
    ArrayList<Integer> buttonTypes = new ArrayList<>();
    /**
     * Image placement read by buildButtonGrid: 3 shows only the image above empty text, 2 puts it
     * after the text, 1 before it, and any other value, such as the default 0, shows no image.
     */
    ArrayList<Integer> buttonImageStates = new ArrayList<>();
    /**
     * Image file paths; buildButtonGrid checks that each file exists before decoding it.
     */
    ArrayList<String> buttonImagePaths = new ArrayList<>();
    /**
     * View ids (1001 + slot) of the buttons chosen for deletion, not button numbers; leaving
     * multi-delete mode clears their colour filters and empties the list.
     */
    ArrayList<Integer> selectedButtonIds = new ArrayList<>();
    /**
     * Replaced on every startPingTimer call and cancelled by stopPingTimer; a cancelled
     * java.util.Timer cannot schedule again, so a new one is built each time.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    Integer progressBarId;
    /**
     * Last toast shown by showToast, null until the first call; showToast checks whether it is
     * still on screen before showing another.
     */
    Toast currentToast;
    /**
     * Button count from the NumberOfButtons preference, default 1; both add paths keep it at or
     * below 200.
     */
    Integer numberOfButtons;
    /**
     * Columns per grid row, default 2; it divides the button count into rows, and slot = row ×
     * buttonsPerRow + column.
     */
    Integer buttonsPerRow;
    /**
     * Each flag shows one fixed ping row at the top of the grid; PingTimerTask pings only the
     * hosts whose flag is true.
     */
    Boolean showPing1;
    Boolean showPing2;
    Boolean showPing3;
    Boolean showPing4;
    /**
     * When true, the output of a command run without dostatusbar appears as a toast; onResume sets
     * it true when no debugmode key exists.
     */
    Boolean debugMode = true;
    /**
     * When true, a successful command shows a tick on its button for one second.
     */
    Boolean feedbackMode = true;
    /**
     * Written to save files and read in onResume; the only rule here forces it off when button 1
     * has type 2.
     */
    Boolean overrideMode = false;
    /**
     * Hosts for the four fixed ping rows; empty strings until onResume finds their keys.
     */
    String pingHost1 = "", pingHost2 = "", pingHost3 = "", pingHost4 = "";
    /**
     * Names shown on the ping rows; onResume replaces an empty name, or one containing "Spare Ping
     * Setting", with the host, and buildButtonGrid shows the host whenever the name is empty.
     */
    String displayName1 = "", displayName2 = "", displayName3 = "", displayName4 = "";
    /**
     * Chooses StrictHostKeyChecking yes or no for JSch and which of the two error-mapping blocks
     * in runSshCommand runs; onResume overwrites it only when the stricthostchecking key exists.
     */
    Boolean strictHostChecking = true;
    /**
     * Set by the colour picker as #RRGGBB and stored by the multi-add dialog as "Custom:" plus
     * this value when the spinner shows Custom.
     */
    String customColorHex = "#D6D7D7";
    /**
     * Button text colour as an ARGB int, white unless TEXTCOLOR is set.
     */
    Integer textColor=0;
    /**
     * ARGB colour for ping-row text and labels, white unless LABELTEXTCOLOR is set.
     */
    Integer labelTextColor=0;

    /**
     * Theme number: onResume sets 0 for a custom background colour and otherwise reads
     * USEWALLPAPERNUMBER; buildButtonGrid adds row backgrounds only for 3 and 5.
     */
    Integer wallpaperNumber=0;
    /**
     * One busy flag per button slot; runSshCommand sets it while a command runs and ignores
     * presses on a busy button.
     */
    ArrayList<Boolean> buttonBusyFlags = new ArrayList<>();
    /**
     * Set from the first button's label alone, and only re-evaluated when that label key exists.
     */
    Boolean debugTriggered = false;
    /**
     * The MasterPassword preference in its stored, encoded form, or null; MasterKeyHasher.decode
     * turns it into the text used to derive the AES key.
     */
    String masterPassword=null;
    /**
     * Connect timeout in milliseconds handed to Session.connect, 10000 unless sshtimeout is set.
     */
    Integer sshTimeout=10000;
    /**
     * When true, the output polling loop in runSshCommand sleeps 500 ms between passes instead of
     * polling without pause.
     */
    Boolean jvmThreadFix=false;
    /**
     * Label and ping-row text size in sp, default 16; the ping-row height is derived from it.
     */
    Integer labelTextSize=16;
    /**
     * Button text size in sp, default 14; runSshCommand also restores it after the feedback tick.
     */
    Integer buttonTextSize=14;
    /**
     * Output dialog text size: 0 or 1 choose a size from the output length, any other value n
     * gives n + 4 sp.
     */
    Integer outputTextSize=0;
    /**
     * When true, buildButtonGrid places 20 px invisible spacers around the separator between rows.
     */
    Boolean addSpaceBetweenRows=false;
    /**
     * Colour of the 6 px line between rows, overridden by LINECOLOR only when lines are enabled.
     */
    Integer lineColor = Color.parseColor("#A01928");
    Boolean addLineBetweenRows=false;
    /**
     * Result of checkTrialPeriod, false once trialexpired is stored; in this class it only chooses
     * the wording of showTrialDialog.
     */
    Boolean trialActive = false;
    /**
     * Name taken from the save dialog; ".txt" is appended when the file is created.
     */
    String saveFileName = "No Name Entered";
    /**
     * Toggled from the menu and reset to false on every onResume.
     */
    Boolean multiDeleteMode = false;
    /**
     * The natsappsettings preferences, assigned at the end of onCreate, so code that reads it, as
     * onResume does, must run after onCreate.
     */
    SharedPreferences prefs;

    /**
     * Request code sent with the storage permission request; it differs from the 0, 1 and 2 that
     * onActivityResult treats as imports.
     */
    final static Integer READ_STORAGE_REQUEST_CODE = 4;

    /**
     * One click handler attached by buildButtonGrid to every real button and removed again from
     * Invisible ones.
     */
    final View.OnClickListener buttonClickListener = new MainActivity2$ButtonClickListener(this);
    /**
     * A long press opens ButtonSettings for the pressed button, including Invisible buttons, which
     * keep this listener.
     */
    final View.OnLongClickListener buttonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            try{
                int buttonId = v.getId();
                // Create intent to open ButtonSettings, using buttonID
                Intent intent = new Intent (MainActivity2.this, ButtonSettings.class);
                // The extra carries the view id, not the one-based button number: the third button
                // sends 1003.
                intent.putExtra("thebuttonnumber", buttonId);
                startActivity(intent);
            }catch(Exception ex){
                //oh well
            }
            // Returning true marks the long press as handled, so the click listener does not also
            // fire.
            return true;
        }
    };

    /**
     * Reads 12 hex digits, two per byte, from offsets 0, 2, ... 10, with no separators skipped.
     * Example: "001A2B3C4D5E" gives 00 1A 2B 3C 4D 5E. A pair that fails to parse, as in
     * "00:1A:...", throws IllegalArgumentException, and a string shorter than 12 characters throws
     * StringIndexOutOfBoundsException, so no wrong packet is sent.
     */
    private static byte[] macStringToBytes(String macStr) {
        Log.d("GetMacBytes", "method started");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            try {
                // Each pair parses to 0..255 and the cast keeps the low eight bits, so "FF"
                // becomes the signed byte -1, which is the same bits on the wire.
                bytes[i] = (byte) Integer.parseInt(macStr.substring(i * 2, i * 2 + 2), 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid MAC address: " + macStr, e);
            }
        }
        return bytes;
    }

    /**
     * Confirmation callback for multi-delete: ButtonDeleter removes the selected buttons and
     * returns the message shown, then the activity restarts itself so onResume reloads the count
     * and the lists from preferences.
     */
    private void deleteSelectedButtons(DialogInterface dialog, int which) {
        showToast(new ButtonDeleter().deleteButtons(this, selectedButtonIds, numberOfButtons));
        // finish followed by startActivity with the same intent rebuilds the screen from scratch
        // instead of patching the grid in place.
        finish();
        startActivity(getIntent());
    }

    /**
     * fileType is the menu's 0, 1 or 2 for config, key or picture files and is sent on as 1, 2 or
     * 3.
     */
    private void openDeleteSettings(Integer fileType) {
        Intent intent = new Intent(this, DeleteSettings.class);
        intent.putExtra("filetypetodelete", fileType + 1);
        startActivity(intent);
    }

    private void openLoadSettings() {
        Intent intent = new Intent(this, LoadSettings.class);
        // Action type 2 is the value this screen sends for the export entry of the file menu.
        intent.putExtra("actiontotaketype", 2);
        startActivity(intent);
    }

    private void pickFileForImport(Integer requestCode) {
        // The system picker opens for any MIME type; the chosen document returns to
        // onActivityResult with this request code, which chooses the destination folder.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, requestCode);
    }

    private void requestPermission(String permission, Integer requestCode) {
        // Asks only when the permission is not yet granted; the answer comes back with the given
        // request code.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }

    /**
     * Points knownHostsPath at known_hosts in the app's external files directory and creates the
     * file empty if absent, so JSch can load it under strict checking. onResume calls this after
     * building the grid; until it has succeeded once, knownHostsPath stays null.
     */
    public void ensureKnownHostsFile(){
        try{
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                knownHostsPath = getExternalFilesDir(null).getPath(); //app specific external storage, removed if the user uninstalls
                knownHostsPath = knownHostsPath + "/known_hosts";
                try {
                    File knownhostsf = new File(knownHostsPath);
                    // An existing file is left untouched, so stored host keys survive every call.
                    if (!knownhostsf.exists()) {
                        knownhostsf.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // With no mounted media, knownHostsPath keeps whatever value it had before.
                showToast("No media available to create host file - enabling strict known hosts will not work.");
            }
        }catch (Exception ex){
            //oh well
        }
    }
    /**
     * Fills the per-button lists from preferences for slots 0 to numberOfButtons − 1, with a
     * default for every missing key, so prefs and numberOfButtons must be set first. Example: with
     * numberOfButtons 2 it reads PINGIP1, PORT1 and so on, then PINGIP2, PORT2 and the rest.
     */
    public void loadButtonSettings() {

        //Clear the arrays ready to be loaded.
        pingIps.clear();
        // Every list is appended to below, so without these clears a second call would leave the
        // old entries in front and shift every index.
        ports.clear();
        usernames.clear();
        passwords.clear();
        useSshKeyFlags.clear();
        rsaKeyPaths.clear();
        buttonLabels.clear();
        commands.clear();
        showOutputFlags.clear();
        buttonColors.clear();
        askConfirmationFlags.clear();
        buttonActions.clear();
        statusBarLabels.clear();
        buttonTypes.clear();
        buttonImageStates.clear();
        buttonImagePaths.clear();
        buttonBusyFlags.clear();

        //Load the array data
        for (int i = 0; i < numberOfButtons; i++) {
            // Keys are one-based: slot 0 reads keys ending in "1", such as BTNTEXT1.
            String buttonNumber = Integer.toString(i + 1);
            //Add initial button busy state = false (not busy). Used to prevent multiple button pushes stacking up ssh processes
            buttonBusyFlags.add(false);
            //Then load the button's settings Key being PINGIP + the button number.
            String key = "PINGIP" + buttonNumber;
            // contains is checked first so a missing key gets the list's own default rather than
            // the getString fallback.
            if (prefs.contains(key)) {
                pingIps.add(prefs.getString(key, ""));
            } else pingIps.add("");
            key = "PORT" + buttonNumber;
            if (prefs.contains(key)) {
                // A stored port stays as text, even if empty; only an absent key gives "22".
                ports.add(prefs.getString(key, ""));
            } else ports.add("22");
            key = "USERNAME" + buttonNumber;
            if (prefs.contains(key)) {
                usernames.add(prefs.getString(key, ""));
            } else usernames.add("");
            key = "PASSWORD" + buttonNumber;
            if (prefs.contains(key)) {
                passwords.add(prefs.getString(key, ""));
            } else passwords.add("");
            key = "USERSAKEY" + buttonNumber;
            if (prefs.contains(key)) {
                useSshKeyFlags.add(Boolean.valueOf(prefs.getBoolean(key, false)));
            } else useSshKeyFlags.add(false);
            key = "RSAKEYPATH" + buttonNumber;
            // Missing key paths become the text "null", not a Java null.
            if (prefs.contains(key)) {
                rsaKeyPaths.add(prefs.getString(key, "null"));
            } else rsaKeyPaths.add("null");
            key = "BTNCOLOR" + buttonNumber;
            // An empty stored colour counts as missing and gives "Raspberry".
            if (prefs.contains(key) && !prefs.getString(key, "").equals("")) {
                buttonColors.add(prefs.getString(key, ""));
            } else buttonColors.add("Raspberry");
            //If a button text setting is present then load it into the arrays
            key = "BTNTEXT" + buttonNumber;

            // A present but empty label stays empty here; buildButtonGrid then shows "New Btn"
            // unless the colour is Invisible.
            if (prefs.contains(key)) {
                if (prefs.getString(key, "").equals("") && prefs.getString("BTNCOLOR" + buttonNumber, "").equals("Invisible")) {
                    buttonLabels.add("");
                } else if (prefs.getString(key, "").equals("")) {
                    buttonLabels.add("");
                } else {
                    buttonLabels.add(prefs.getString(key, ""));
                }
                //If the user adds TurnDebugModeOnPleaseRightNow! as the first button label turn debug mode on.
                if (i == 0) {
                    // Slot 0 is read right after it was added, so the comparison sees this pass's
                    // value.
                    String firstbuttontext = buttonLabels.get(0);
                    if (firstbuttontext.equals("TurnDebugModeOnPleaseRightNow!")) {

                        debugTriggered = true;
                    }else {
                        debugTriggered = false;
                    }

                }
            } else buttonLabels.add("");

            key = "COMMANDONE" + buttonNumber;
            if (prefs.contains(key)) {
                commands.add(prefs.getString(key, ""));
            } else commands.add("");
            key = "SHOWOUTPUT" + buttonNumber;
            if (prefs.contains(key)) {
                showOutputFlags.add(prefs.getBoolean(key, false));
            } else showOutputFlags.add(false);

            key = "ASKFORCONFIRMATION" + buttonNumber;
            if (prefs.contains(key)) {
                askConfirmationFlags.add(prefs.getBoolean(key, false));
            } else askConfirmationFlags.add(false);
            key = "BUTTONIMAGESTATE" + buttonNumber;
            if (prefs.contains(key)) {
                // Image state defaults to 0, which buildButtonGrid treats as no image.
                buttonImageStates.add(prefs.getInt(key, 0));
            } else buttonImageStates.add(0);
            key = "BUTTONIMAGEPATH" + buttonNumber;
            if (prefs.contains(key)) {
                buttonImagePaths.add(prefs.getString(key, ""));
            } else buttonImagePaths.add("");
            key = "ADDASTATUSBAR" + buttonNumber;

            if (prefs.contains(key)) {
                // The ADDASTATUSBAR key holds the action text rather than a boolean, matching the
                // strings buildButtonGrid and PingTimerTask switch on.
                buttonActions.add(prefs.getString(key, "Nothing Set"));
            } else buttonActions.add("Nothing Set");
            key = "STATUSBARLABEL" + buttonNumber;
            if (prefs.contains(key)) {
                statusBarLabels.add(prefs.getString(key, "Nothing Set"));
            } else statusBarLabels.add("Nothing Set");
            key = "THEBUTTONTYPE" + buttonNumber;
            if (prefs.contains(key)) {
                buttonTypes.add(prefs.getInt(key, 1));
            } else buttonTypes.add(1);
            //lowest button type is 1 (not 0)
        }
    }

    /**
     * Rewrites known_hosts without the lines whose host field is hostname or [hostname]:port, so
     * every entry for that host goes and other hosts stay. The whole file is read into memory
     * before the writer opens, because opening it empties the file.
     */
    public void removeKnownHost(String hostname) throws IOException {
        // Get hosts file

        File infile = new File(knownHostsPath);
        // for each line
        List lines = new LinkedList<>();
        Scanner s = new Scanner(new FileInputStream(infile), "UTF-8");
        while (s.hasNextLine()){
            lines.add(s.nextLine());
        }
        s.close();
        // false means overwrite: the file is truncated here and rebuilt from the kept lines.
        BufferedWriter knownhostswriterD = new BufferedWriter(new FileWriter(infile, false));
        Iterator i = lines.iterator();
        while(i.hasNext()){
            String x = (String) i.next();
            // The host field is the text before the first space. Example: for hostname pi.local,
            // lines starting "pi.local ssh-rsa" and "[pi.local]:2222 ssh-ed25519" are dropped,
            // while "pi.local2 ..." is kept because it neither equals the name nor starts with
            // "[pi.local]:".
            String h = x.split(" ")[0];
            if (!h.equals(hostname) && !h.startsWith("[" + hostname + "]:")){
                knownhostswriterD.write(x);
                knownhostswriterD.newLine();
            }
        }
        knownhostswriterD.flush();
        knownhostswriterD.close();
    }

    /**
     * Appends one line of three space-separated fields in the order written, creating the file
     * first if needed. A failure to write is thrown on, so the caller's catch tells the user.
     */
    public void appendKnownHost(HostKey hostkey) {
        try {
            // Writes only when external storage is mounted; otherwise it shows an error toast and
            // returns normally.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    File knownhostsf = new File(knownHostsPath);
                    if (!knownhostsf.exists()) {
                        knownhostsf.createNewFile();
                    }
                    // true opens in append mode, so earlier host lines stay in place.
                    FileWriter fhostsw = new FileWriter(knownhostsf.getAbsoluteFile(), true);
                    BufferedWriter knownhostswriter = new BufferedWriter(fhostsw);
                    //Use this HostKey object
                    knownhostswriter.write(hostkey.getHost() + " ");
                    knownhostswriter.write(hostkey.getType() + " ");
                    knownhostswriter.write(hostkey.getKey());
                    knownhostswriter.newLine();
                    //write and close the file
                    knownhostswriter.flush();
                    knownhostswriter.close();
                    // Shown directly rather than through showToast; the caller reaches this from a
                    // dialog button on the UI thread.
                    Toast toast = Toast.makeText(getApplicationContext(), "Host Added", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Error writing to known hosts", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Asks for a save-file name and then writes the file with saveSettingsToFile; any exception
     * while building the dialog is swallowed.
     */
    public void showSaveSettingsDialog(){
        try {
            //dialog to enter file name
            LayoutInflater factory = LayoutInflater.from(MainActivity2.this);
            // R.layout.prompt must contain an EditText with id userInput, which is read when OK is
            // pressed.
            final View textboxView = factory.inflate(R.layout.prompt, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity2.this);
            alert.setView(textboxView);
            final EditText nameInput =  textboxView.findViewById(R.id.userInput);
            // Not cancelable, so only OK or Cancel close it.
            alert.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // An empty entry saves as "No Name Entered", so a second empty save finds that
                    // file and is cancelled by the exists check.
                    if (nameInput.getText().toString().isEmpty()) {
                        saveFileName = "No Name Entered";
                    } else {
                        saveFileName = nameInput.getText().toString();
                    }
                    // Runs on the UI thread from the button callback, so its toasts and drawer
                    // refresh need no posting.
                    saveSettingsToFile();
                }
            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();

        }catch(Exception ex){
            //oh well
        }
    }
    /**
     * Shows one of two fixed texts chosen by trialActive; every drawer item and the load-settings
     * menu entry land here.
     */
    public void showTrialDialog() {
        String message;
        String title;
        if (trialActive){
            message = getString(R.string.liteversionblurb);
            title = "TRIAL PERIOD ACTIVE (48hrs)";
        }else {
            message = getString(R.string.liteversionblurbaftertrial);
            title = "TRIAL EXPIRED";

        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }


    /**
     * Shows command output in a scrollable dialog titled with the command, with a button that
     * copies the output to the clipboard. runSshCommand calls it from a Runnable posted to the UI
     * thread.
     */
    public void showCommandOutput(final String executedCommand, final String commandOutput) {

        //The commandOutput might be substantial... so we create a scrolling text view to house it
        //also handy to make it copiable.

        Integer lengthofOutput = commandOutput.length();

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
        builder.setTitle("Command: " + executedCommand);

        //add a scrolling view so if there is a lot of text we allow it to be scrolled.

        ScrollView scrollViewTxtBox = new ScrollView(getApplicationContext());

        TextView txtpopup = new TextView(getApplicationContext());
        // The leading newline separates the text from the title.
        txtpopup.setText("\n" + commandOutput);
        //The text size in the popup is based on the length of the output unless an output text size is set in Preferences.

        if (outputTextSize!=0 && outputTextSize!=1){

            // A set size n displays as n + 4 sp; for example a setting of 12 gives 16 sp.
            txtpopup.setTextSize(TypedValue.COMPLEX_UNIT_SP, outputTextSize + 4);

        }else {

            // Auto size steps down as output grows: more than 70 characters gives 16 sp, 31 to 70
            // gives 20 sp, 30 or fewer gives 24 sp; a 50-character result shows at 20 sp.
            if (lengthofOutput > 70) txtpopup.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            else if (lengthofOutput > 30) txtpopup.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            else txtpopup.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        }
        // Black text on the dialog regardless of the theme's text colours.
        txtpopup.setTextColor(Color.BLACK);
        txtpopup.setPadding(30,30,30,20);
        // The TextView sits inside a ScrollView so long output scrolls within the dialog.
        scrollViewTxtBox.addView(txtpopup);
        builder.setView(scrollViewTxtBox);

        builder.setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("COPY TEXT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // method to copy text
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the raw output is copied, without the leading newline or the command title.
                ClipData clip = ClipData.newPlainText("From Raspberry SSH",commandOutput);
                clipboard.setPrimaryClip(clip);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown at most once, by checkTrialPeriod, which records trialupgrademessageshown right after
     * calling it.
     */
    public void showTrialUpgradeDialog(){

        String message = getString(R.string.liteversionupgradeblurb);
        String title = "TRIAL PERIOD ACTIVE (48hrs)";

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

    }
    /**
     * Runs one command over SSH for a button and reports the result. It decrypts the stored
     * password, shows the button's spinner, connects with JSch using a password or a key file,
     * runs the command on an exec channel and collects stdout, stderr and the extended stream
     * until the channel closes. dostatusbar true sends the combined output to showCommandOutput;
     * debugMode alone shows it as a toast. Failures are mapped, by substrings of the exception
     * text, to toasts or host-key dialogs. Every view change is posted with runOnUiThread.
     */
    public void runSshCommand(final String host, final Integer port, final String username, String encrypteduserpassword, Boolean sshkey, final String sshkeypath, final String command, final Boolean dostatusbar, final Integer progressBarId) {
        //use the progress bar id to find the button, also check the array to see if a job is already running if so then return.
        Integer buttonNumber = progressBarId - 3000;
        // progressBarId is the progress-bar id (3001 + slot). Subtracting 3000 gives the one-based
        // button number, and buttonNumber - 1 is its list index. Example: 3005 means button 5,
        // buttonBusyFlags index 4. A press on a button that is already running a command is
        // ignored, not queued. The flag is set here, and each way out clears it: the success path,
        // the restore-detected return and the catch block. Any new return path must clear it too,
        // or the button ignores presses until loadButtonSettings rebuilds the flags.
        if (buttonBusyFlags.get(buttonNumber - 1)) {
            //button is busy! Return
            return;
        } else {
            //set button busy state to busy = true
            buttonBusyFlags.set(buttonNumber - 1, true);
        }
        //get the password back from its encrypted state
        Session session = null;
        // Replaced by the decrypted text, or set to null when decryption fails.
        String thepassword="not set";
        // The AES key is the first 16 bytes of the SHA-1 digest of the UTF-8 bytes of the decoded
        // master password. SHA-1 gives 20 bytes; 16 bytes makes an AES-128 key. The multi-add
        // dialog derives its encryption key the same way. Changing one side alone leaves stored
        // passwords undecryptable.
        try {
            //decode masterpassword
            String plainMasterPassword = MasterKeyHasher.decode(masterPassword);
            //user password decrypted using a key made from it
            thepassword = AesCipher.decrypt(encrypteduserpassword, Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(plainMasterPassword.getBytes("UTF-8")), 16));
        } catch (Exception ex) {
            try{
                // A missing RaspberrySSHKey alias is taken as a restore or key loss; when the
                // alias is present the stored password simply failed to decrypt.
                if (!MasterKeyHasher.getKeyAliases().contains("RaspberrySSHKey")){
                    //restore or upgrade scenario detected, need to prompt for master/app key and encrypt any user passwords with it.
                    Button showFirstButton = findViewById(1001);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Records the first button's current height as ImageScaleFactor, the size
                    // buildButtonGrid scales button images to, before leaving for the Security
                    // screen.
                    editor.putInt("ImageScaleFactor", showFirstButton.getHeight());
                    editor.apply();
                    // This return path clears the busy flag itself because it leaves before the
                    // spinner and the connection code run.
                    buttonBusyFlags.set(buttonNumber - 1, false);
                    //Launch the Security Activity
                    Intent securityintent = new Intent(MainActivity2.this, Security.class);
                    String message =
                            "No encryption key detected! We have detected that the app has been restored or its keys deleted. You " +
                            "must create a new key and re-enter your master password. The master password you choose must be the same as the one " +
                            "used previously if you want the app to be able to decrypt saved/restored SSH passwords.";
                    securityintent.putExtra("BLURB",message);
                    // RestoreDetected true marks this launch as the restore case; onResume opens
                    // the same screen with false.
                    securityintent.putExtra("RestoreDetected", true);
                    startActivity(securityintent);
                    return;
                }else{

                    // The toast is posted because this method may run off the UI thread; execution
                    // then continues with thepassword set to null.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("No password set or key/password decryption error");
                        }
                    });

                }

            }catch(Exception asx){
                //ignored
            }
            thepassword = null;
        }

        // The spinner becomes visible before connecting; both the success path and the catch block
        // hide it again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = findViewById(progressBarId);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        // A fresh JSch instance per run, so identities and known hosts from one run never carry
        // into another.
        JSch ssh = new JSch();

        try {
            if (strictHostChecking) {
                // Known hosts are loaded only in strict mode, from the file ensureKnownHostsFile
                // prepared; JSch compares the server's key against it during connect.
                ssh.setKnownHosts(new FileInputStream(knownHostsPath));
            }
            if (sshkey) {
                //key without a password is added on its own
                if (thepassword.length() == 0) {
                    // An empty decrypted password means the key file has no passphrase; otherwise
                    // the same password unlocks the key.
                    ssh.addIdentity(sshkeypath);
                } else {
                    ssh.addIdentity(sshkeypath, thepassword);
                }
            }

            //get a session based on inputs
            session = ssh.getSession(username, host, port);
            if (!sshkey) {
                // Password authentication is set only for non-key buttons; key buttons
                // authenticate with the identity added above.
                session.setPassword(thepassword);
            }
            Properties config;

            if (strictHostChecking) {
                config = new Properties();
                // yes makes JSch reject unknown or changed host keys, which reach the catch block
                // as "reject HostKey" or "HostKey has been changed"; no accepts any key.
                config.put("StrictHostKeyChecking", "yes");

            } else {
                config = new Properties();
                config.put("StrictHostKeyChecking", "no");
            }

            session.setConfig(config);
            // The timeout covers the connection and handshake, in milliseconds from sshTimeout.
            session.connect(sshTimeout);
            //create an exec channel on the session and run the command
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            // The whole command text goes to the server as one exec request and runs in the remote
            // user's shell.
            channel.setCommand(command);
            channel.connect();
            //get the input streams to handle the output
            InputStream in = channel.getInputStream();
            // The error and extended streams are both taken; the loop drains all three.
            InputStream ine = channel.getErrStream();
            InputStream ini = channel.getExtInputStream();
            // One 1024-byte buffer serves all three streams; each read is turned into text at
            // once, so reusing it causes no mix-up.
            byte[] tmp = new byte[1024];
            //strings to store the output and error and info streams
            String commandOutputString = "";
            String commandErrorString = "";
            String InfoString = "";
            // All three streams are polled with available() so no read blocks. The loop ends only
            // once channel.isClosed() is true and a last look at stdout finds nothing waiting.
            while (true) {
                //handle the output streams
                while (in.available() > 0) {
                    int i = in.read(tmp, 0, 1024);
                    // A negative count marks end of stream and ends the inner drain.
                    if (i < 0) break;
                    commandOutputString = commandOutputString + new String(tmp, 0, i);
                }
                //handle the error stream
                while (ine.available() > 0) {
                    int i = ine.read(tmp, 0, 1024);
                    if (i < 0) break;
                    commandErrorString = commandErrorString + new String(tmp, 0, i);
                }
                //handle the information stream
                while (ini.available() > 0) {

                    int i = ini.read(tmp, 0, 1024);
                    if (i < 0) break;
                    InfoString = InfoString + new String(tmp, 0, i);
                }
                // After channel.isClosed() turns true, stdout is checked once more. Data still waiting
                // sends the loop round again before the streams are closed.
                if (channel.isClosed()) {
                    if (in.available() > 0) continue;
                    // The streams are closed only after the channel has closed and stdout is
                    // empty.
                    in.close();
                    ine.close();
                    ini.close();
                    // Output is built for display only when debugMode or dostatusbar is on;
                    // otherwise it is dropped.
                    if (debugMode||dostatusbar) {

                        if (commandOutputString == "" && commandErrorString == "" && InfoString == "") {
                            commandOutputString = "No Info Available";
                        }
                        // Final copies are needed because the Runnable below captures them.
                        final String output = commandOutputString;
                        final String error = commandErrorString;
                        final String info = InfoString;

                        // Views, toasts and dialogs are touched only on the UI thread, so the
                        // report is posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Truth table: debugMode true with dostatusbar false gives a
                                // toast; dostatusbar true gives the dialog whatever debugMode is;
                                // both false never reaches this Runnable.
                                if (debugMode && !dostatusbar) {
                                    showToast(output + error + info);
                                }
                                if (dostatusbar) {
                                    showCommandOutput(command, output + error + info);
                                }
                            }
                        });

                    }
                    // Leaves the polling loop once the channel is closed and stdout drained.
                    break;
                }

                //only pause between reads when the thread fix setting is on
                if (jvmThreadFix) {
                    try {
                        // 500 ms per pass when enabled; without it the loop polls available()
                        // continuously until the channel closes.
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                    }
                }
            }
            // The channel and session are closed before any UI feedback is posted.
            channel.disconnect();
            session.disconnect();

            //show a tick on the button for one second if feedback mode is on
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressBar progressBar = findViewById(progressBarId);
                    progressBar.setVisibility(View.GONE);
                    // The tick replaces the button's text for one second; buttons with a top image
                    // are handled so the image comes back afterwards.
                    if(feedbackMode){
                        // progressBarId - 2000 is the button view id: progress bar 3004 belongs to
                        // button view 1004.
                        Integer buttonViewId = progressBarId - 2000;
                        Button pressedButton = findViewById(buttonViewId);
                        // The text is captured before the tick replaces it, for the restore one
                        // second later.
                        String buttontext = pressedButton.getText().toString();
                        //Note if there is not text in the button there could possibly be a top drawable image in which case we need to preserve it.
                        Boolean compounddrawabletop = false;
                        Drawable topbuttonimage = null;
                        // Index 1 of the relative compound drawables is the top one, which image
                        // state 3 sets in buildButtonGrid.
                        if (pressedButton.getCompoundDrawablesRelative()[1] != null) {
                            compounddrawabletop = true;
                            topbuttonimage = pressedButton.getCompoundDrawablesRelative()[1];
                        }
                        final Drawable savedtopbuttonimage = topbuttonimage;
                        final Boolean hadTopImage = compounddrawabletop;
                        //save details and restore them after change
                        if(compounddrawabletop) {
                            // Image-only buttons have text size 0, so the size is raised and the
                            // image removed for the tick to show.
                            pressedButton.setTextSize(buttonTextSize);
                            pressedButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                        }
                        pressedButton.setText("\u2713");
                        // The Handler is created inside a Runnable already running on the UI
                        // thread, so the delayed restore runs there too.
                        Handler handler = new Handler();
                        // After 1000 ms, image-only buttons go back to size 0, empty text and the
                        // saved top image; other buttons get their saved text at buttonTextSize.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (hadTopImage){
                                    //if top drawable preserve as it was
                                    pressedButton.setTextSize(0);
                                    pressedButton.setText("");
                                    pressedButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, savedtopbuttonimage, null, null);
                                }else {
                                    pressedButton.setTextSize(buttonTextSize);
                                    pressedButton.setText(buttontext);
                                }
                            }
                        }, 1000);

                    }
                }
            });
            // To reset button busy flag set arrayed value to false (not busy)
            buttonBusyFlags.set(buttonNumber - 1, false);

        } catch (Exception e) {
            // session is still null when the failure came before getSession, such as a bad key
            // file in addIdentity.
            if (session != null) {
                session.disconnect();
            }
            // The exception's toString carries both its class name and message, which the
            // substring tests below search.
            String errorCause = e.toString();
            // Kept for the host-key dialogs, which show it and remove its known_hosts entries.
            currentHost=host;
            //Turn off the circle spinner
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressBar progressBar = findViewById(progressBarId);
                    progressBar.setVisibility(View.GONE);
                }
            });
            // Cleared before the branches below so every early return leaves the button usable.
            buttonBusyFlags.set(buttonNumber - 1, false);

            //Handle the exceptions produced from either strict and not strict host checking
            if (!strictHostChecking) {
                // With strict checking off, causes are tested in a fixed order and the first hit
                // returns; for example an exception text containing "failed to connect" shows the
                // host/ip hint.
                if (errorCause.contains("No such file or directory")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Error - cant seem to find the RSA key. No such file or directory");
                        }
                    });

                    return;
                }
                if (errorCause.contains("invalid privatekey")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Error - could not connect. The RSA key seems to be invalid...");
                        }
                    });

                    return;
                }
                if (errorCause.contains("failed to connect")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Error - could not connect. Check host/ip address and that the device is on.");
                        }
                    });

                    return;
                }
                if (errorCause.contains("Unable to resolve host")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Error - unable to resolve host. Check the host name.");
                        }
                    });
                    return;
                }

                if (errorCause.contains("Auth fail")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Error - authentication failure. Check user name and password. ");
                        }
                    });

                    return;
                }
                // Matching is case-sensitive, so "USERAUTH fail" never matches the "Auth fail"
                // test before it and lands here.
                if (errorCause.contains("USERAUTH fail")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Error - an authentication failure has occurred. If you are using an SSH key protected with a password check it is correct.");
                        }
                    });

                    return;
                }

                // Anything unmatched shows the generic hint with the exception text appended.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //show the error
                        showToast("Error - check your settings and that the device is on and connected! "+errorCause);
                    }
                });
                return;
            }

            //Strict host checking enabled

            //Try to get the host key and its fingerprint first
            try {
                // The server key is fetched before the cause is examined so the dialogs can show
                // and store it; with no session, or no key received, this throws and
                // hostKeyAvailable becomes false.
                hostKey = session.getHostKey();
                hostKeyFingerprint = hostKey.getFingerPrint(ssh);
                hostKeyAvailable = true;
            } catch (Exception ex) {
                hostKeyAvailable = false;
            }
            //is the host unknown?
            if (errorCause.contains("reject HostKey")) {
                //offer to add the host key
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //prompt to add host key
                        showAddHostKeyDialog();

                    }
                });
                // The add-key dialog opened above decides whether hostKey is written to
                // known_hosts.
                return;
            }
            // Strict mode tests the same causes as the block above plus the two host-key cases,
            // again first match wins.
            if (errorCause.contains("invalid privatekey")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Error - could not connect. The RSA key seems to be invalid...");
                    }
                });

                return;
            }


            if (errorCause.contains("No such file or directory")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Error - cant seem to find the RSA key. No such file or directory");
                    }
                });

                return;
            }
            if (errorCause.contains("failed to connect")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Error - could not connect. Check host/ip address and that the device is on.");
                    }
                });

                return;
            }
            //there are two strings that will trigger the host key mismatch message
            if (errorCause.contains("invalid base64 data")||errorCause.contains("HostKey has been changed")) {
                // Both texts open the mismatch dialog, whose Delete Old Key button removes every
                // line for currentHost.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showHostKeyMismatchDialog();

                    }
                });
                return;
            }
            if (errorCause.contains("Unable to resolve host")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Error - unable to resolve host. Check the host name.");
                    }
                });

                return;
            }
            if (errorCause.contains("Auth fail")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Error - authentication failure. Check user name and password. ");
                    }
                });

                return;
            }
            if (errorCause.contains("USERAUTH fail")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Error - an authentication failure has occurred. If you are using an SSH key protected with a password check it is correct.");
                    }
                });

                return;
            }
            // Unmatched strict-mode failures get the same generic toast as the non-strict
            // fallback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("Error - check your settings and that the device is on and connected! "+errorCause);
                }
            });
        }
    }


    /**
     * Sends a Wake-on-LAN packet over UDP to the given address and port and reports success or
     * failure with a posted toast. The MAC must be 12 hex digits with no separators; a bad MAC, an
     * unresolvable address or a send failure all end in the error toast.
     */
    public void sendWakeOnLan(String broadcastipaddress, final String macAddress, Integer theport) {
        // A null MAC returns silently, with no toast.
        if (macAddress == null) {
            return;
        }
        try {
            byte[] buffer;
            byte[] macBytes=macStringToBytes(macAddress);

            // WOL packet contains a 6-bytes header and 16 times a 6-bytes sequence containing the MAC address.
            buffer = new byte[6 + 16 * macBytes.length];

            for (int i = 0; i < 6; i++) {
                // The packet starts with six 0xFF bytes.
                buffer[i] = (byte) 0xff;
            }
            // The MAC fills the rest 16 times: i runs 6, 12, ..., 96, giving a packet of 6 + 16 ×
            // 6 = 102 bytes.
            for (int i = 6; i < buffer.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, buffer, i, macBytes.length);
            }

            // getByName accepts a dotted address or a host name that is looked up first.
            InetAddress address = InetAddress.getByName(broadcastipaddress);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, theport);
            // try-with-resources closes the socket after the single send.
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(packet);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getApplicationContext(),"WOL Packet Sent", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });

        } catch (Exception ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Failure
                    Toast toast = Toast.makeText(getApplicationContext(),"Error Sending Magic Packet, check your settings...", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }


    /**
     * Writes every global and per-button setting to <name>.txt in the external files directory,
     * one value per line at fixed positions: 56 global lines starting with the version marker,
     * then 21 lines per button (a header, 16 values and four spares). Three buttons therefore make
     * a 119-line file. Retired and spare slots are written as placeholder text so every later
     * value keeps its position; adding, removing or reordering a write moves every line after it.
     */
    public void saveSettingsToFile() {
        //Create a file and save the settings
        try {
            // Nothing is written unless external storage is mounted; the else branch only shows a
            // toast.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String filePath = getExternalFilesDir(null).getPath();
                //create the file by appending name
                try {
                    // The name is used as typed, with ".txt" appended. populateNavigationMenu
                    // strips the ".txt" again to list it in the drawer.
                    File configfile = new File(filePath + "/" + saveFileName + ".txt");
                    // A file with the same name is never overwritten; the save is abandoned with a
                    // toast.
                    if (configfile.exists()) {
                        showToast("A save file with that name already exists. Operation cancelled.");
                        return;
                    }
                    configfile.createNewFile();
                    //open a writer on the file
                    FileWriter fw = new FileWriter(configfile.getAbsoluteFile());
                    BufferedWriter bw = new BufferedWriter(fw);
                    //write global settings, starting with the version number
                    bw.write("Ver4-6+");
                    // Each flush pushes the lines written so far; close at the end flushes
                    // anything left.
                    bw.newLine();
                    bw.flush();

                    bw.write(Boolean.toString(debugMode));
                    bw.newLine();
                    bw.flush();

                    bw.write(Boolean.toString(overrideMode));
                    bw.newLine();
                    bw.flush();

                    // Placeholder text at a fixed position; it carries no setting.
                    bw.write("NumberOfTabs");
                    bw.newLine();
                    bw.flush();

                    bw.write(Integer.toString(numberOfButtons));
                    bw.newLine();
                    bw.flush();
                    bw.write("OldNumberOfRows-NoLongerUsed");
                    bw.newLine();
                    bw.flush();
                    bw.write(Boolean.toString(feedbackMode));
                    bw.newLine();
                    bw.write(Integer.toString(sshTimeout));
                    bw.newLine();
                    bw.write(Boolean.toString(jvmThreadFix));
                    bw.newLine();
                    bw.write(Boolean.toString(strictHostChecking));
                    bw.newLine();
                    bw.write("No Of Buttons Tab 4");
                    bw.newLine();
                    bw.write("No Of Rows Tab 4");
                    bw.newLine();
                    bw.write("No Of Buttons Tab 5");
                    bw.newLine();
                    bw.write("No Of Rows Tab 5");
                    bw.newLine();
                    bw.flush();

                    bw.write(Integer.toString(buttonsPerRow));
                    bw.newLine();
                    bw.flush();
                    bw.write("Spare Global Setting 4");
                    bw.newLine();
                    bw.flush();
                    bw.write(Boolean.toString(showPing1));
                    bw.newLine();
                    bw.flush();
                    bw.write(Boolean.toString(showPing2));
                    bw.newLine();
                    bw.flush();
                    bw.write(Boolean.toString(showPing3));
                    bw.newLine();
                    bw.flush();
                    bw.write(Boolean.toString(showPing4));
                    bw.newLine();
                    bw.flush();
                    bw.write(pingHost1);
                    bw.newLine();
                    bw.flush();
                    bw.write(pingHost2);
                    bw.newLine();
                    bw.flush();
                    bw.write(pingHost3);
                    bw.newLine();
                    bw.flush();
                    bw.write(pingHost4);
                    bw.newLine();
                    bw.flush();

                    bw.write(displayName1);
                    bw.newLine();
                    bw.flush();
                    bw.write(displayName2);
                    bw.newLine();
                    bw.flush();
                    bw.write(displayName3);
                    bw.newLine();
                    bw.flush();
                    bw.write(displayName4);
                    bw.newLine();
                    bw.flush();
                    String customtitle="Raspberry SSH Lite";

                    final String CUSTOMTITLE = "CUSTOMTITLE";
                    if (prefs.contains(CUSTOMTITLE)) {
                        customtitle =  prefs.getString(CUSTOMTITLE, "");
                    }

                    bw.write(customtitle );
                    bw.newLine();
                    bw.flush();
                    bw.write("not used");
                    bw.newLine();
                    bw.flush();
                    bw.write("Spare");
                    bw.newLine();
                    bw.flush();
                    final String BACKGROUNDCOLOR = "BACKGROUNDCOLOR";
                    if (prefs.contains(BACKGROUNDCOLOR)) {
                        final Integer backgroundColour = prefs.getInt(BACKGROUNDCOLOR, Color.parseColor("#E6E2DD"));
                        bw.write(Integer.toString(backgroundColour));
                    }else {
                        bw.write("0");
                    }
                    bw.newLine();
                    bw.flush();
                    bw.write(Integer.toString(textColor));
                    bw.newLine();
                    bw.flush();
                    bw.write(Integer.toString(labelTextColor));
                    bw.newLine();
                    bw.flush();
                    bw.write(Boolean.toString(addSpaceBetweenRows));
                    bw.newLine();
                    bw.flush();
                    bw.write(Boolean.toString(addLineBetweenRows));
                    bw.newLine();
                    bw.flush();
                    bw.write(Integer.toString(lineColor));
                    bw.newLine();
                    bw.flush();
                    bw.write(Integer.toString(labelTextSize));
                    bw.newLine();
                    bw.flush();
                    bw.write(Integer.toString(buttonTextSize));
                    bw.newLine();
                    bw.flush();
                    bw.write(Integer.toString(outputTextSize));
                    bw.newLine();
                    bw.flush();
                    bw.write(Integer.toString(wallpaperNumber));
                    bw.newLine();
                    bw.flush();
                    final String USEACTIONBARNO = "USEACTIONBARNO";
                    if (prefs.contains(USEACTIONBARNO)) {
                        final Integer actionbarcode = prefs.getInt(USEACTIONBARNO, 0);
                        bw.write(Integer.toString(actionbarcode));
                    }else {
                        bw.write("0");
                    }
                    bw.newLine();
                    bw.write("Spare Setting 19");
                    bw.newLine();
                    bw.write("Spare Setting 20");
                    bw.newLine();
                    bw.write("Spare Setting 21");
                    bw.newLine();
                    bw.write("Spare Setting 22");
                    bw.newLine();
                    bw.write("Spare Setting 23");
                    bw.newLine();
                    bw.write("Spare Setting 24");
                    bw.newLine();
                    bw.flush();
                    bw.write("Spare Setting 25");
                    bw.newLine();
                    bw.write("Spare Setting 26");
                    bw.newLine();
                    bw.write("Spare Setting 27");
                    bw.newLine();
                    bw.write("Spare Setting 28");
                    bw.newLine();
                    bw.write("Spare Setting 29");
                    bw.newLine();
                    bw.write("Spare Setting 30");
                    bw.newLine();
                    bw.write("Spare Setting 31");
                    bw.newLine();
                    bw.write("Spare Setting 32");
                    bw.newLine();
                    bw.flush();

                    //write individual button settings
                    for (int i = 0; i < numberOfButtons; i++) {
                        // Each button block opens with a header naming the one-based button, e.g.
                        // "Button 3 Setting".
                        bw.write("Button " + Integer.toString(i + 1) + " Setting");
                        bw.newLine();
                        bw.flush();
                        // Every value has a fallback for a list shorter than numberOfButtons, so
                        // each block always has the same number of lines.
                        try {
                            bw.write(pingIps.get(i));
                        } catch (Exception ex) {
                            bw.write("");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            bw.write(ports.get(i));
                        } catch (Exception ex) {
                            bw.write("22");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            bw.write(usernames.get(i));

                        } catch (Exception ex) {
                            bw.write("");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            // The password is written exactly as read from the PASSWORD
                            // preference, without decrypting; the multi-add path stores that value
                            // AES-encrypted.
                            bw.write(passwords.get(i));
                            bw.newLine();
                        } catch (Exception ex) {
                            bw.write("");
                            bw.newLine();
                        }
                        bw.flush();
                        try {
                            bw.write(buttonLabels.get(i));
                        } catch (Exception ex) {
                            bw.write("");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            bw.write(commands.get(i));
                        } catch (Exception ex) {
                            bw.write("");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            // Booleans are written with toString, giving "true" or "false".
                            bw.write(showOutputFlags.get(i).toString());
                        } catch (Exception ex) {
                            bw.write("false");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            bw.write(askConfirmationFlags.get(i).toString());
                        } catch (Exception ex) {
                            bw.write("false");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            bw.write(useSshKeyFlags.get(i).toString());
                        } catch (Exception ex) {
                            bw.write("false");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            bw.write(rsaKeyPaths.get(i));
                        } catch (Exception ex) {
                            bw.write("No Path");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            bw.write(buttonColors.get(i));
                        } catch (Exception ex) {
                            bw.write("Raspberry");
                        }
                        bw.newLine();
                        bw.flush();

                        try {
                            bw.write(buttonActions.get(i));
                        } catch (Exception ex) {
                            bw.write("Nothing Set");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            bw.write(statusBarLabels.get(i));
                        } catch (Exception ex) {
                            bw.write("Nothing Set");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            bw.write(buttonTypes.get(i).toString());
                        } catch (Exception ex) {
                            bw.write("0");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            bw.write(buttonImageStates.get(i).toString());
                        } catch (Exception ex) {
                            bw.write("0");
                        }
                        bw.newLine();
                        bw.flush();
                        try {
                            bw.write(buttonImagePaths.get(i));
                        } catch (Exception ex) {
                            bw.write("No Image");
                        }
                        bw.newLine();
                        bw.flush();
                        // Four spare lines end each block, making 21 lines per button.
                        bw.write("Spare Button Setting 1");
                        bw.newLine();
                        bw.flush();
                        bw.write("Spare Button Setting 2");
                        bw.newLine();
                        bw.flush();
                        bw.write("Spare Button Setting 3");
                        bw.newLine();
                        bw.flush();
                        bw.write("Spare Button Setting 4");
                        bw.newLine();
                        bw.flush();

                    }
                    //Close the file
                    bw.close();
                    // Shown directly because this runs from the dialog callback on the UI thread.
                    Toast toast = Toast.makeText(getApplicationContext(), "Settings Saved", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    //update the nav drawer
                    NavigationView navigationView = findViewById(R.id.navigation_view);
                    Menu menu = navigationView.getMenu();
                    // The menu is cleared before refilling so existing entries are not doubled,
                    // and the new file then appears in it.
                    menu.clear();
                    populateNavigationMenu(navigationView);
                } catch (IOException e) {
                    // IOExceptions are reported with their text; other exceptions reach the outer
                    // catch and are dropped silently.
                    e.printStackTrace();
                    showToast("Error Saving Settings " + e);
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "No media available to save files", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        } catch (Exception ex) {
            //oh well
        }
    }

    /**
     * Rebuilds MainTableLayout from the fields and per-button lists: up to four fixed ping rows, a
     * 20 px spacer, then rows of buttonsPerRow cells, each row with its labels or status bars
     * above its buttons. loadButtonSettings must already have run for the current numberOfButtons,
     * because every slot is looked up by index in the lists. Any exception stops the build and
     * shows its text in a toast, leaving the rows added so far.
     */
    public void buildButtonGrid() {
        //Based on the number of buttons and the number of buttons per row get the no of rows
        final Integer nopprow = buttonsPerRow;
        Integer buttonid = 0;
        // Row spacing, line and text sizes are re-read from preferences on each build, so changes
        // made in other screens show after the next rebuild.
        if(prefs.contains("ADDSPACEBETWEENROWS")) {
            addSpaceBetweenRows = prefs.getBoolean("ADDSPACEBETWEENROWS", false);
        }else {
            addSpaceBetweenRows = false;
        }
        if(prefs.contains("ADDLINEBETWEENROWS")){
            addLineBetweenRows = prefs.getBoolean("ADDLINEBETWEENROWS",false);
        }else {
            addLineBetweenRows = false;
        }
        // The line colour is re-read only when lines are on; otherwise the field keeps its
        // previous value.
        if(addLineBetweenRows&&prefs.contains("LINECOLOR")){
            lineColor = prefs.getInt("LINECOLOR",Color.parseColor("#A01928"));
        }

        if(prefs.contains("labeltextsize")) {
            labelTextSize = prefs.getInt("labeltextsize", 16);
        }else{
            labelTextSize = 16;
        }
        if(prefs.contains("buttontextsize")) {
            buttonTextSize = prefs.getInt("buttontextsize", 14);
        }else{
            buttonTextSize = 14;
        }

        //The height of the first button, used to scale images to the button size.
        Integer buttonimagescalefactor = 100;
        // ImageScaleFactor is a measured pixel height of button 1001 stored by onResume,
        // runSshCommand or the reset path; until one is stored, images scale from 100 px.
        if (prefs.contains("ImageScaleFactor")){
            buttonimagescalefactor = prefs.getInt("ImageScaleFactor", 100);
        }
        try {
            //Calculate the number of rows
            int rowCount = (int) Math.ceil((double) numberOfButtons / nopprow);
            //holds the current row
            int row = 0;
            //table layout to hold the buttons (rows one by one added as child)
            TableLayout dtl = findViewById(R.id.MainTableLayout);
            // Old rows are removed so repeated calls do not stack grids.
            dtl.removeAllViews();
            //Table row layout params
            TableLayout.LayoutParams leftRightMarginTableLayoutParams = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            //TableRow.LayoutParams is used to set weights, margins etc of the buttons as they are added to the row. The 0 width with equal weights gives all buttons the same space.
            TableRow.LayoutParams buttontablayoutparams = new TableRow.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    3.0F);
            // 10 px margins on every side of each button cell.
            buttontablayoutparams.setMargins(10, 10, 10, 10);
            // Column counter within the current row, reset to 0 after each row.
            int buttonofrow = 0;

            //Build up the ping bar before moving onto the buttons
            float scale = getResources().getDisplayMetrics().density;
            // The ping row and status bar height is the label size plus 10, converted from dp to
            // pixels; size 16 at density 2.0 gives (16 + 10) × 2 = 52 px.
            int PingRowHeightPixels = Math.round((labelTextSize + 10) * scale);

            // The four ping rows are built the same way: a status image on the right with id
            // 600000 + row number, and the display name or host on the left.
            if (showPing1) {
                //add in the ping row
                RelativeLayout pingrowrelative1 = new RelativeLayout(this);
                TableLayout.LayoutParams pingrowparams2 = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                pingrowrelative1.setLayoutParams(pingrowparams2);
                ImageView pingrow1 = new ImageView(this);
                RelativeLayout.LayoutParams pingindiparams = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, PingRowHeightPixels);
                pingindiparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                pingrow1.setLayoutParams(pingindiparams);
                // Orange is the starting image until pingHost reports red for no reply or green
                // for a reply.
                pingrow1.setImageResource(R.drawable.orangestatus2);
                pingrow1.setPadding(0, 1, 10, 1);
                pingrow1.setAdjustViewBounds(true);

                // pingHost(pingHost1, 1) finds this view as 600000 + 1.
                pingrow1.setId(600001);
                TextView pingrowtext1 = new TextView(this);
                pingrowtext1.setTextColor(labelTextColor);
                pingrowtext1.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelTextSize);
                pingrowtext1.setTypeface(Typeface.DEFAULT_BOLD);
                // An empty display name falls back to the host text.
                if (displayName1.equals("")) {
                    pingrowtext1.setText(" " + pingHost1);
                } else pingrowtext1.setText(" " + displayName1);

                pingrowtext1.setPadding(20, 0, 0, 0);
                pingrowrelative1.addView(pingrow1);
                pingrowrelative1.addView(pingrowtext1);
                dtl.addView(pingrowrelative1);

            }
            if (showPing2) {
                //add in the ping row
                RelativeLayout pingrowrelative2 = new RelativeLayout(this);
                TableRow.LayoutParams pingrowparams2 = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                pingrowrelative2.setLayoutParams(pingrowparams2);
                ImageView pingrow2 = new ImageView(this);
                RelativeLayout.LayoutParams pingindip2 = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, PingRowHeightPixels);
                pingindip2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                pingrow2.setLayoutParams(pingindip2);
                pingrow2.setImageResource(R.drawable.orangestatus2);
                pingrow2.setPadding(0, 1, 10, 1);
                pingrow2.setAdjustViewBounds(true);
                pingrow2.setId(600002);
                TextView pingrowtext2 = new TextView(this);
                pingrowtext2.setTextColor(labelTextColor);
                pingrowtext2.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelTextSize);
                pingrowtext2.setTypeface(Typeface.DEFAULT_BOLD);
                if (displayName2.equals("")) {
                    pingrowtext2.setText(" " + pingHost2);
                } else pingrowtext2.setText(" " + displayName2);

                pingrowtext2.setPadding(20, 0, 0, 0);
                pingrowrelative2.addView(pingrow2);
                pingrowrelative2.addView(pingrowtext2);
                dtl.addView(pingrowrelative2);
            }
            if (showPing3) {
                //add in the ping row
                RelativeLayout pingrowrelative3 = new RelativeLayout(this);
                TableRow.LayoutParams pingrowparams3 = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                pingrowrelative3.setLayoutParams(pingrowparams3);
                ImageView pingrow3 = new ImageView(this);
                RelativeLayout.LayoutParams pingindip3 = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, PingRowHeightPixels);
                pingindip3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                pingrow3.setLayoutParams(pingindip3);
                pingrow3.setImageResource(R.drawable.orangestatus2);
                pingrow3.setPadding(0, 1, 10, 1);
                pingrow3.setAdjustViewBounds(true);
                pingrow3.setId(600003);
                TextView pingrowtext3 = new TextView(this);
                pingrowtext3.setTextColor(labelTextColor);
                pingrowtext3.setTypeface(Typeface.DEFAULT_BOLD);
                pingrowtext3.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelTextSize);
                if (displayName3.equals("")) {
                    pingrowtext3.setText(" " + pingHost3);
                } else pingrowtext3.setText(" " + displayName3);

                pingrowtext3.setPadding(20, 0, 0, 0);
                pingrowrelative3.addView(pingrow3);
                pingrowrelative3.addView(pingrowtext3);
                dtl.addView(pingrowrelative3);
            }
            if (showPing4) {
                //add in the ping row
                RelativeLayout pingrowrelative4 = new RelativeLayout(this);
                TableRow.LayoutParams pingrowparams4 = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                pingrowrelative4.setLayoutParams(pingrowparams4);
                ImageView pingrow4 = new ImageView(this);
                RelativeLayout.LayoutParams pingindip4 = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, PingRowHeightPixels);
                pingindip4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                pingrow4.setLayoutParams(pingindip4);
                pingrow4.setImageResource(R.drawable.orangestatus2);
                pingrow4.setPadding(0, 1, 10, 1);
                pingrow4.setAdjustViewBounds(true);
                pingrow4.setId(600004);
                TextView pingrowtext4 = new TextView(this);
                pingrowtext4.setTextColor(labelTextColor);
                pingrowtext4.setTypeface(Typeface.DEFAULT_BOLD);
                pingrowtext4.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelTextSize);
                if (displayName4.equals("")) {
                    pingrowtext4.setText(" " + pingHost4);
                } else pingrowtext4.setText(" " + displayName4);

                pingrowtext4.setPadding(20, 0, 0, 0);
                pingrowrelative4.addView(pingrow4);
                pingrowrelative4.addView(pingrowtext4);
                dtl.addView(pingrowrelative4);
                //Finished building the ping rows - below we create the button grid
            }
            //A view to separate the ping rows from the button grid
            View separator = new View(this);
            // A transparent 20 px strip between the ping rows and the buttons.
            TableLayout.LayoutParams fortheline = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    20);
            separator.setLayoutParams(fortheline);
            separator.setBackgroundColor(Color.TRANSPARENT);
            dtl.addView(separator);
            // Add the button grid
            while (row < rowCount) {
                // Each grid row is a TableLayout: label and status-bar rows are added to it during
                // the inner loop and the TableRow of buttons is appended after, so extras sit
                // above the buttons of their row.
                TableLayout tr = new TableLayout(this);
                tr.setPadding(10,8,10,4);
                // The TableRow holding this row's buttons, centred.
                TableRow tr1 = new TableRow(this);
                tr1.setGravity(Gravity.CENTER);
                TableRow.LayoutParams buttontablayoutparams2 = new
                        TableRow.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        3.0f);
                // Label cells fill the row vertically, with 10 px top and bottom margins.
                buttontablayoutparams2.setMargins(0, 10, 0, 10);
                LayoutInflater btninflater = getLayoutInflater();
                // Always makes buttonsPerRow cells, even past the last real button, so the last
                // row keeps the same column widths.
                while (buttonofrow < nopprow) {
                    // buttonid counts every cell in order, so it equals slot + 1.
                    buttonid = buttonid + 1;

                    //Make a button here
                    RelativeLayout customButton = (RelativeLayout) btninflater.inflate(
                            R.layout.custom_button, null);
                    // Each cell comes from R.layout.custom_button, which must hold a ProgressBar
                    // with id progressBar and a Button with id button; both get new ids here.
                    ProgressBar buttonprogbar = customButton.findViewById(R.id.progressBar);
                    //Set id to main button id plus 2000
                    buttonprogbar.setId(row * nopprow + buttonofrow + 3001);
                    final Button b = customButton.findViewById(R.id.button);
                    // Button id 1001 + slot pairs with progress bar 3001 + slot, and runSshCommand
                    // converts between them. Example: row 1, column 1 with two per row is slot 3,
                    // so button 1004 and progress bar 3004.
                    b.setId(row * nopprow + buttonofrow + 1001);
                    b.setTextColor(textColor);
                    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
                    // All cells share one LayoutParams with 0 width and weight 3, so the cells of
                    // a row split its width equally.
                    customButton.setLayoutParams(buttontablayoutparams);
                    customButton.setPadding(6, 2, 6, 2);
                    // Cells past numberOfButtons stay invisible but keep their space, and get no
                    // listeners.
                    if (buttonid > numberOfButtons) {
                        b.setVisibility(View.INVISIBLE);
                        b.setTag(buttonid.toString());
                    } else {
                        //set the text and appearance
                        b.setOnClickListener(buttonClickListener);

                        b.setOnLongClickListener(buttonLongClickListener);
                        // The tag holds the one-based button number as text.
                        b.setTag(buttonid.toString());

                        // The slot index row × nopprow + buttonofrow is the same zero-based index
                        // that every per-button list uses.
                        String buttonColour = buttonColors.get(row * nopprow + buttonofrow);
                        String custombtncolor = "#000000";
                        // A "Custom:#RRGGBB" value splits into the name Custom and the hex colour;
                        // for example "Custom:#1A2B3C" gives #1A2B3C. Other names leave
                        // custombtncolor at #000000, which is then not used.
                        if (buttonColour.contains("Custom")){
                            String[] customsettings = buttonColour.split(":");
                            buttonColour = customsettings[0];
                            custombtncolor = customsettings[1];
                        }

                        // A non-empty label shows unless the colour is Invisible, which shows no
                        // text; an empty label shows "New Btn" unless the colour is Invisible.
                        if (buttonLabels.get(buttonofrow + row * nopprow).length() > 0) {
                            if (buttonColour.trim().equals("Invisible")){
                                b.setText(null);

                            }else {
                                b.setText(buttonLabels.get(buttonofrow + row * nopprow));
                            }
                        } else if (buttonColour.trim().equals("Invisible")){
                            b.setText(null);
                        }
                        else b.setText("New Btn");



                        //if there is an image for the button load it
                        try {
                            // Invisible buttons never get an image.
                            if (!buttonColour.trim().equals("Invisible")) {
                                int imagestate = buttonImageStates.get(row * nopprow + buttonofrow);

                                // State 3 puts a square bitmap above empty text; state 2 puts it
                                // at the end of the text and state 1 at the start.
                                if (imagestate == 3) {
                                    //set the image not the text
                                    File imgchk = new File(buttonImagePaths.get(buttonofrow + row * nopprow));
                                    if (imgchk.exists()) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        Bitmap myBitmap = BitmapFactory.decodeFile(imgchk.getAbsolutePath(), options);
                                        // Scaled to ImageScaleFactor − 3 px square; with the
                                        // default 100 that is 97 × 97. States 2 and 1 subtract 6
                                        // instead.
                                        Bitmap myNewBitmap = Bitmap.createScaledBitmap(myBitmap, (buttonimagescalefactor-3), (buttonimagescalefactor - 3), true);
                                        b.setCompoundDrawablesRelativeWithIntrinsicBounds(null, new BitmapDrawable(getResources(), myNewBitmap), null, null);
                                        b.setText("");
                                        // Size 0 hides the text; runSshCommand spots this case by
                                        // the top drawable and restores size 0 after its tick.
                                        b.setTextSize(0);
                                        b.setPadding(0,0,0,0);
                                    } else {
                                        // A missing file gives "Btn Image Error 1"; a decode or
                                        // scale failure reaches the catch below and gives "Btn
                                        // Image Error 2".
                                        b.setText("Btn Image Error 1");
                                    }
                                } else if (imagestate == 2) {
                                    //set image plus text, image at the end
                                    File imgchk = new File(buttonImagePaths.get(row * nopprow + buttonofrow));
                                    if (imgchk.exists()) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        Bitmap myBitmap = BitmapFactory.decodeFile(imgchk.getAbsolutePath(), options);
                                        Bitmap myNewBitmap = Bitmap.createScaledBitmap(myBitmap, (buttonimagescalefactor-6), (buttonimagescalefactor - 6), true);
                                        b.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null, new BitmapDrawable(getResources(), myNewBitmap), null);
                                        b.setPadding(2,2,15,2);
                                        b.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                                    } else {
                                        b.setText("Btn Image Error 1");
                                    }
                                } else if (imagestate == 1) {
                                    //set image plus text, image at the start
                                    File imgchk = new File(buttonImagePaths.get(row * nopprow + buttonofrow));
                                    if (imgchk.exists()) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        Bitmap myBitmap = BitmapFactory.decodeFile(imgchk.getAbsolutePath(), options);
                                        Bitmap myNewBitmap = Bitmap.createScaledBitmap(myBitmap, (buttonimagescalefactor-6), (buttonimagescalefactor - 6), true);
                                        b.setCompoundDrawablesRelativeWithIntrinsicBounds(new BitmapDrawable(getResources(), myNewBitmap), null, null, null);
                                        b.setPadding(15,2,2,2);
                                        b.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                                    } else {
                                        b.setText("Btn Image Error 1");
                                    }
                                }


                            }
                        } catch (Exception ex) {
                            b.setText("Btn Image Error 2");
                        }


                        //create the label or status bar based on the arraylist button action
                        String buttonAction = buttonActions.get(row * nopprow + buttonofrow);
                        // The action decides what sits above the button in this row's TableLayout.
                        switch (buttonAction) {
                            case "Add a Label":
                                //Label to the left of the button
                                TableRow tlabel = new TableRow(this);
                                tlabel.setLayoutParams(leftRightMarginTableLayoutParams);
                                //Time to add a text view and add that to the button row.
                                TextView btnlabeltext = new TextView(this);
                                // The label text comes from statusBarLabels for the same slot.
                                String btnmylabel = statusBarLabels.get(row * nopprow + buttonofrow);
                                //add a space to the start of our label text
                                btnmylabel = " " + btnmylabel;
                                btnlabeltext.setText(btnmylabel);
                                btnlabeltext.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelTextSize);
                                btnlabeltext.setTypeface(Typeface.DEFAULT_BOLD);
                                btnlabeltext.setTextColor(labelTextColor);
                                btnlabeltext.setLayoutParams(buttontablayoutparams2);
                                btnlabeltext.setPadding(10, 5, 0,5);
                                tlabel.addView(btnlabeltext);
                                // Added to tr now, before tr1, so it appears above the buttons.
                                tr.addView(tlabel);
                                //apply the button colours to the label
                                switch (buttonColour) {
                                    // Label backgrounds follow the same colour names and drawables
                                    // as the button switch further down.
                                    case "Blue":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_bluebutton);
                                        break;
                                    case "Grey":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_greybutton);
                                        break;
                                    case "Orange":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_orangebutton);
                                        break;
                                    case "Purple":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_purplebutton);
                                        break;
                                    case "Green":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_greenbutton);
                                        break;
                                    case "Red":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_redbutton);
                                        break;
                                    case "Teal":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_tealbutton);
                                        break;
                                    case "Off White":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_whitebutton);
                                        break;
                                    case "Clear":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_invisibutton);
                                        break;
                                    case "Translucent Blue":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_custombluebutton);
                                        break;
                                    case "Translucent White":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_customwhitebutton);
                                        break;
                                    case "Square White Outline":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_squarewhiteoutlinebutton);
                                        break;
                                    case "Square Black Outline":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_squareblackoutlinebutton);
                                        break;
                                    // The custom colour draws as a rounded rectangle with a 33 px
                                    // corner radius.
                                    case "Custom":
                                        GradientDrawable gd= new GradientDrawable();
                                        gd.setCornerRadius(33);
                                        gd.setColor(Color.parseColor(custombtncolor));
                                        btnlabeltext.setBackground(gd);
                                        break;

                                    case "Invisible":
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_invisibutton);
                                        break;
                                    // Unknown names, including "Raspberry", use the raspberry
                                    // drawable.
                                    default:
                                        btnlabeltext.setBackgroundResource(R.drawable.btn_raspberrybutton);
                                        break;
                                }
                                break;

                            // A clear label is built like a plain label but with a fully
                            // transparent background.
                            case "Add a Clear Label":
                                //Time to add a text view and add that to the button row.
                                TableRow tcllabel = new TableRow(this);
                                tcllabel.setLayoutParams(leftRightMarginTableLayoutParams);
                                TextView btnclabeltext = new TextView(this);
                                //add a space to the start of our label text
                                String btnclmylabel = statusBarLabels.get(row * nopprow + buttonofrow);
                                btnclmylabel = " " + btnclmylabel;
                                btnclabeltext.setText(btnclmylabel);
                                btnclabeltext.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelTextSize);
                                btnclabeltext.setTextColor(labelTextColor);
                                btnclabeltext.setTypeface(Typeface.DEFAULT_BOLD);
                                btnclabeltext.setLayoutParams(buttontablayoutparams2);
                                btnclabeltext.setPadding(10, 5, 0, 5);

                                //Transparent for clear labels.
                                btnclabeltext.setBackgroundColor(Color.parseColor("#00FFFFFF"));

                                tcllabel.addView(btnclabeltext);
                                tr.addView(tcllabel);
                                break;

                            // A status bar is a RelativeLayout with a status image on the right
                            // and the label text filling the rest.
                            case "Add a Status Bar":
                                //relative layout to hold it
                                RelativeLayout btnpar = new RelativeLayout(this);
                                btnpar.setLayoutParams(new TableRow.LayoutParams(
                                        TableRow.LayoutParams.MATCH_PARENT,
                                        TableRow.LayoutParams.WRAP_CONTENT));
                                RelativeLayout.LayoutParams buttontablayoutparams3 = new
                                        RelativeLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT);
                                buttontablayoutparams3.addRule(RelativeLayout.CENTER_IN_PARENT);
                                ImageView btnstatus = new ImageView(this);
                                RelativeLayout.LayoutParams btnstatusparams = new RelativeLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, PingRowHeightPixels);
                                // The image spans the full width with FIT_END, so the picture sits
                                // at the right edge.
                                btnstatusparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                btnstatus.setLayoutParams(btnstatusparams);
                                btnstatus.setImageResource(R.drawable.orangestatus2);
                                btnstatus.setScaleType(ImageView.ScaleType.FIT_END);
                                btnstatus.setPadding(0, 1, 0, 1);
                                // Status image id 600005 + slot matches PingTimerTask, which calls
                                // pingHost with buttonid = slot + 5. Example: button 3 (slot 2)
                                // uses image 600007, found as 600000 + 7.
                                btnstatus.setId(600004 + row * nopprow + buttonofrow + 1);
                                TextView btnthetext = new TextView(this);
                                btnthetext.setLayoutParams(
                                        buttontablayoutparams3);
                                btnthetext.setTextColor(labelTextColor);
                                btnthetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelTextSize);
                                btnthetext.setTypeface(Typeface.DEFAULT_BOLD);
                                String btnthelabel = statusBarLabels.get(row * nopprow + buttonofrow);
                                //add a space to the start of our label text
                                btnthelabel = " " + btnthelabel;
                                btnthetext.setText(btnthelabel);
                                // Status text id 500005 + slot, kept apart from the image ids.
                                btnthetext.setId(500004 + row * nopprow + buttonofrow + 1);
                                btnthetext.setPadding(10, 0, 0, 0);
                                btnpar.addView(btnstatus);
                                btnpar.addView(btnthetext);
                                tr.addView(btnpar);
                                break;

                            default:
                                //do nothing
                                break;
                        }

                        //apply the button backgrounds
                        switch (buttonColour) {
                            // Button backgrounds use the same name-to-drawable mapping as the
                            // labels above.
                            case "Blue":
                                b.setBackgroundResource(R.drawable.btn_bluebutton);
                                break;
                            case "Grey":
                                b.setBackgroundResource(R.drawable.btn_greybutton);
                                break;
                            case "Orange":
                                b.setBackgroundResource(R.drawable.btn_orangebutton);
                                break;
                            case "Purple":
                                b.setBackgroundResource(R.drawable.btn_purplebutton);
                                break;
                            case "Green":
                                b.setBackgroundResource(R.drawable.btn_greenbutton);
                                break;
                            case "Red":
                                b.setBackgroundResource(R.drawable.btn_redbutton);
                                break;
                            case "Teal":
                                b.setBackgroundResource(R.drawable.btn_tealbutton);
                                break;
                            case "Off White":
                                b.setBackgroundResource(R.drawable.btn_whitebutton);
                                break;
                            case "Clear":
                                b.setBackgroundResource(R.drawable.btn_invisibutton);
                                break;
                            case "Translucent Blue":
                                b.setBackgroundResource(R.drawable.btn_custombluebutton);
                                break;
                            case "Translucent White":
                                b.setBackgroundResource(R.drawable.btn_customwhitebutton);
                                break;
                            case "Square White Outline":
                                b.setBackgroundResource(R.drawable.btn_squarewhiteoutlinebutton);
                                break;
                            case "Square Black Outline":
                                b.setBackgroundResource(R.drawable.btn_squareblackoutlinebutton);

                                break;
                            case "Custom":
                                GradientDrawable gd= new GradientDrawable();
                                gd.setCornerRadius(33);
                                gd.setColor(Color.parseColor(custombtncolor));
                                b.setBackground(gd);
                                break;

                            case "Invisible":
                                b.setBackgroundResource(R.drawable.btn_invisibutton);
                                // Invisible buttons lose their click listener, while the
                                // long-press listener stays.
                                b.setOnClickListener(null);
                                break;
                            default:
                                b.setBackgroundResource(R.drawable.btn_raspberrybutton);
                                break;
                        }
                    }
                    // The cell is added whether it holds a real button or a placeholder.
                    tr1.addView(customButton);

                    //some wallpapers also give the rows a background
                    if (wallpaperNumber ==5){
                        // Wallpaper 5 colours the TableRow of buttons; wallpaper 3 colours the
                        // whole row TableLayout including its label rows. Setting it again for
                        // each cell gives the same result.
                        tr1.setBackgroundResource(R.drawable.rowraspbackground);
                    } else if (wallpaperNumber ==3){
                        tr.setBackgroundResource(R.drawable.rowcleanbackground);
                    }
                    buttonofrow = buttonofrow + 1;

                }

                tr.setGravity(Gravity.CENTER);
                // The button row goes in last, below any labels and status bars of this row.
                tr.addView(tr1);
                dtl.addView(tr);

                //no separators after the last row
                if (row != (rowCount - 1)) {
                    // Between rows the order is spacer, line, spacer, each part only when its flag
                    // is on; nothing follows the last row.
                    if (addSpaceBetweenRows){
                        View spacer = new View(this);
                        TableLayout.LayoutParams ostl = new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT,
                                20);
                        spacer.setLayoutParams(ostl);
                        spacer.setVisibility(View.INVISIBLE);
                        dtl.addView(spacer);
                    }
                    if (addLineBetweenRows) {
                        View dashedline = new View(this);
                        // The separator line is 6 px tall, in lineColor.
                        TableLayout.LayoutParams otl = new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT,
                                6);
                        dashedline.setLayoutParams(otl);
                        dashedline.setBackgroundColor(lineColor);
                        dtl.addView(dashedline);
                    }
                    if (addSpaceBetweenRows){
                        View spacer2 = new View(this);
                        TableLayout.LayoutParams stl = new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT,
                                20);
                        spacer2.setLayoutParams(stl);
                        spacer2.setVisibility(View.INVISIBLE);
                        dtl.addView(spacer2);
                    }
                }
                // Resetting the column counter lets the next row start at column 0.
                buttonofrow = 0;
                row = row + 1;
            }

        }catch(Exception ex){
            // Any failure stops building at that point and shows the exception text.
            Context context = getApplicationContext();
            Toast toast = Toast.makeText(context,ex.toString(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
            return;
        }

    }

    /**
     * Decides trialActive and stores trialexpired once the trial is over; onResume stops calling
     * this once that key exists, so the expired state is final. The 48-hour window counts from the
     * package's firstInstallTime, or first from the time stored by recordInstallTime when
     * AppPreferences holds eula_40. Any exception counts as expired.
     */
    public void checkTrialPeriod(){
        SharedPreferences.Editor editor = prefs.edit();
        try {
            long currentTime = System.currentTimeMillis();
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            // An install time later than the current clock counts as expired at once.
            if (firstInstallTime > currentTime){
                trialActive = false;
                editor.putBoolean("trialexpired", true);
                editor.commit();
                return;
            }
            // Without a recorded install time the trial counts as expired.
            if (!prefs.contains("systeminstallDateTime")){
                //original install time not found - return trial expired.
                trialActive = false;
                editor.putBoolean("trialexpired", true);
                editor.commit();
                return;
            }

            SharedPreferences betterPrefs = AppPreferences.getPreferences(this);
            // The default 1234 is never used, since the key was checked above.
            long originalInstallTime = prefs.getLong("systeminstallDateTime",1234);


            // With eula_40 present the recorded time decides first: under 48 hours since it, the
            // trial is active and the upgrade dialog shows once; at 48 hours or more the check
            // falls through to the package install time below.
            if (betterPrefs.contains("eula_40")) {
                //existing user, trial counts from the recorded install time
                long hours = TimeUnit.MILLISECONDS.toHours(currentTime - originalInstallTime);
                if (hours < 48) {
                    trialActive = true;
                    if (!prefs.contains("trialupgrademessageshown")) {
                        showTrialUpgradeDialog();
                        editor.putBoolean("trialupgrademessageshown", true);
                        editor.commit();
                    }
                    return;
                }
            }else {
                //first use, the recorded install time must not be later than the package install time
                long hourschk = TimeUnit.MILLISECONDS.toHours(originalInstallTime - firstInstallTime);
                // Without eula_40 the recorded time must not trail the package install by a whole
                // hour or more; toHours truncates, so a 59-minute gap gives 0 and passes, while 61
                // minutes gives 1 and expires.
                if (hourschk>0){
                    trialActive = false;
                    editor.putBoolean("trialexpired", true);
                    editor.commit();
                    return;
                }
            }
            // Example: a package installed 30 hours ago gives 30, so the trial is active; 50 hours
            // gives 50, so trialexpired is written.
            long hours = TimeUnit.MILLISECONDS.toHours(currentTime - firstInstallTime);
            if (hours < 48) {
                trialActive = true;
                return;
            }
            trialActive = false;
            editor.putBoolean("trialexpired", true);
            editor.commit();

        }catch (Exception ex){
            // Any failure, such as the package lookup throwing, ends the trial.
            trialActive = false;
            editor.putBoolean("trialexpired", true);
            editor.commit();
        }
    }
    /**
     * Stores the current time as systeminstallDateTime; onResume calls it only when that key is
     * absent, so the first stored time is kept.
     */
    public void recordInstallTime(){
        try{
            long currentTime = System.currentTimeMillis();
            SharedPreferences.Editor editor=prefs.edit();
            editor.putLong("systeminstallDateTime",currentTime);
            editor.commit();
        }catch (Exception ex){
            //oh well
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Handles results from pickFileForImport: the picked document is copied to a temporary
        // file with FileUtils, then into the external files directory for code 0, its keyfiles
        // folder for 1 or its pictures folder for 2, replacing any file of the same name. Other
        // codes, cancelled picks and null data do nothing.
        super.onActivityResult(requestCode, resultCode, resultData);
        //requestcode values
        //0 = config file import, 1 = key import, 2 = image import.
        if (resultCode == Activity.RESULT_OK && (requestCode==0||requestCode==1||requestCode==2)) {
            // The URI of the selected document is contained in the return intent.
            final Uri uri;
            String filePath;
            if (resultData != null) {
                try {
                    uri = resultData.getData();
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                        // The destination root is the app's external files directory, the same one
                        // populateNavigationMenu lists.
                        filePath = getExternalFilesDir(null).getPath();
                        //only api 26 and up can import
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // java.nio.file, used below, exists from API 26, hence the version
                            // test around this block.
                            try {
                                // The temporary file's name is reused as the destination file
                                // name.
                                File tempfile = FileUtils.copyUriToFile(getApplicationContext(), uri);
                                //copy from temp to our files location
                                try {
                                    Path src = tempfile.toPath();
                                    Path dest;
                                    //handle the different requestCodes here
                                    switch (requestCode) {
                                        case 0:
                                            dest = Paths.get(filePath + "/" + tempfile.getName());
                                            break;
                                        case 1:
                                            // Files.copy does not create folders, so a missing
                                            // keyfiles or pictures folder ends in the Error
                                            // Copying File toast.
                                            dest = Paths.get(filePath + "/keyfiles/" + tempfile.getName());
                                            break;
                                        case 2:
                                            dest = Paths.get(filePath + "/pictures/" + tempfile.getName());
                                            break;
                                        default:
                                            //do nothing
                                            return;
                                    }
                                    // REPLACE_EXISTING overwrites a same-named file, as the import
                                    // dialogs warn.
                                    Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                                    // The temporary copy is deleted only after a successful copy.
                                    tempfile.delete();
                                    Toast toast = Toast.makeText(getApplicationContext(), "File Imported", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    // Only config imports refresh the drawer, because the drawer
                                    // lists regular files in the top-level folder, not keyfiles or
                                    // pictures.
                                    if (requestCode == 0){
                                        //update the nav drawer
                                        NavigationView navigationView = findViewById(R.id.navigation_view);
                                        Menu menu = navigationView.getMenu();
                                        menu.clear();
                                        populateNavigationMenu(navigationView);
                                    }
                                } catch (Exception ex) {
                                    showToast("Error Copying File " + ex);
                                }


                            } catch (Exception ex) {
                                showToast("Error Copying File " + ex);
                            }
                        }else {
                            showToast("The import feature is only available on Android 8 and above. On older versions of Android " +
                                    "please copy files into the appropriate directories manually. Please see the help for more details.");
                        }
                    } else{
                        showToast("Issue with storage");
                    }
                }catch(Exception ex){
                    showToast("Error Copying File " + ex);
                }
            }
        }

    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer);
        // Back closes an open drawer first and only otherwise leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Sets up the toolbar and navigation drawer, fills the drawer with save-file names and makes
     * every drawer item show the trial dialog. prefs is assigned only at the end, and nothing
     * before it reads prefs; settings and the grid are loaded later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //nav drawer code
        DrawerLayout drawer = findViewById(R.id.drawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, R.string.opentoolbar, R.string.closetoolbar);
        // The drawer toggle icon is drawn white.
        toggle.getDrawerArrowDrawable().setColor(Color.parseColor("#FFFFFF"));
        // syncState sets the toggle icon to match the drawer's current open or closed state.
        toggle.syncState();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        // The drawer lists save files found in the external files directory.
        populateNavigationMenu(navigationView);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuitem) {
                //the lite version only shows the trial dialog
                showTrialDialog();
                return true;
            }
        });
        //nav drawer code end.
        prefs = this.getSharedPreferences("natsappsettings", MODE_PRIVATE);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    /**
     * Dispatches menu items by id; each handled item returns true and anything else goes to the
     * superclass. Items that change the button count store NumberOfButtons and then call
     * loadButtonSettings before buildButtonGrid, the order the grid needs because it indexes the
     * lists by slot.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //This code to handle nav drawer presses
        DrawerLayout drawer = findViewById(R.id.drawer);
        // A new toggle is built on each call only to route the home item to the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, R.string.opentoolbar, R.string.closetoolbar);
        if(toggle.onOptionsItemSelected(item)) {
            return true;
        }
        //end of nav drawer code handlers
        if (id == R.id.action_settings) {
            Intent globalSettingsIntent = new Intent(this, GlobalSettings.class);
            startActivity(globalSettingsIntent);
            return true;
        }
        // Adds one button at the end, up to 200.
        if (id == R.id.action_addbutton) {
            //add 1 to the number of buttons
            String errordescription = null;
            if (numberOfButtons<200) {
                numberOfButtons = numberOfButtons + 1;

                try {
                    // Leftover keys for the new number are removed so the new button loads with
                    // defaults. Example: with 4 buttons, adding makes button 5 and clears PINGIP5,
                    // PORT5 and the rest.
                    if (prefs.contains("PINGIP"+numberOfButtons)){
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("PINGIP"+numberOfButtons);
                        editor.remove("PORT"+numberOfButtons);
                        editor.remove("USERNAME"+numberOfButtons);
                        editor.remove("PASSWORD"+numberOfButtons);
                        editor.remove("USERSAKEY"+numberOfButtons);
                        editor.remove("RSAKEYPATH"+numberOfButtons);
                        editor.remove("BTNTEXT"+numberOfButtons);
                        editor.remove("BUTTONIMAGESTATE"+numberOfButtons);
                        editor.remove("BUTTONIMAGEPATH"+numberOfButtons);
                        editor.remove("BTNCOLOR"+numberOfButtons);
                        editor.remove("COMMANDONE"+numberOfButtons);
                        editor.remove("SHOWOUTPUT"+numberOfButtons);
                        editor.remove("ASKFORCONFIRMATION"+numberOfButtons);
                        editor.remove("ADDASTATUSBAR"+numberOfButtons);
                        editor.remove("STATUSBARLABEL"+numberOfButtons);
                        editor.remove("THEBUTTONTYPE"+numberOfButtons);
                        editor.commit();
                    }
                }catch (Exception ex){
                    errordescription=  "Error Adding Button - "+ex;
                }
            }else errordescription = "Max Number of 200 Buttons Reached";
            // At the cap the count is stored unchanged and the grid is still rebuilt.
            if (errordescription != null) showToast(errordescription);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("NumberOfButtons", numberOfButtons);
            editor.commit();
            try {
                // Lists first, then the grid, since the grid reads the lists by index.
                loadButtonSettings();
            } catch (Exception ex) {
                showToast("Error Loading the Arrays - " + ex);
            }
            //Build the button grid
            try {
                buildButtonGrid();
            } catch (Exception ex) {
                showToast("Error Loading the Buttons - " + ex);
            }
            return true;
        }
        // Add multiple buttons
        if (id == R.id.action_multiaddbutton){

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                LayoutInflater inflater = getLayoutInflater();
                // R.layout.number_picker_dialog supplies the picker, the connection fields, the
                // colour spinner and the colour button read below.
                View dialogView = inflater.inflate(R.layout.number_picker_dialog, null);
                builder.setTitle("Add Multiple Buttons");
                builder.setView(dialogView);

                final NumberPicker picker = dialogView.findViewById(R.id.dialog_number_picker);

                // The picker offers 1 up to the space left under 200; with 195 buttons that is 1
                // to 5.
                picker.setMaxValue(200-numberOfButtons);

                picker.setMinValue(1);
                picker.setWrapSelectorWheel(false);

                final EditText editTextPingIP =  dialogView.findViewById(R.id.PINGIP1);
                final EditText editTextSSHPort =  dialogView.findViewById(R.id.PORT);
                final  EditText editTextSSHUsername = dialogView.findViewById(R.id.USERNAME1);
                final  EditText editTextSSHPassword = dialogView.findViewById(R.id.PASSWORD1);
                final  Spinner multiButtonSpinner = dialogView.findViewById(R.id.colorspinner);
                final  Button customColorButton = dialogView.findViewById(R.id.colourpickerbtn);

                // On Add, creates the chosen number of buttons that share the entered host, port,
                // user, password and colour, then reloads the lists and grid.
                builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Integer numbofbtns;
                        try {
                            // A failure reading the picker adds one button.
                            numbofbtns = picker.getValue();
                        }catch(Exception ex){
                            numbofbtns = 1;
                        }
                        // The ping timer stays stopped while numberOfButtons grows ahead of the
                        // lists, since PingTimerTask indexes buttonActions up to numberOfButtons
                        // and would read past its end.
                        stopPingTimer();
                        for (int i = 0; i < numbofbtns; i++) {

                            // The cap is checked per button, so a request reaching past 200 stops
                            // partway.
                            if (numberOfButtons<200) {
                                numberOfButtons = numberOfButtons + 1;

                                try {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    //Clear existing setting this should overwrite but safer to clear
                                    if (prefs.contains("PINGIP"+Integer.toString(numberOfButtons))){

                                        editor.remove("USERSAKEY"+Integer.toString(numberOfButtons));
                                        editor.remove("RSAKEYPATH"+Integer.toString(numberOfButtons));
                                        editor.remove("BTNTEXT"+Integer.toString(numberOfButtons));
                                        editor.remove("BUTTONIMAGESTATE"+Integer.toString(numberOfButtons));
                                        editor.remove("BUTTONIMAGEPATH"+Integer.toString(numberOfButtons));
                                        editor.remove("COMMANDONE"+Integer.toString(numberOfButtons));
                                        editor.remove("SHOWOUTPUT"+Integer.toString(numberOfButtons));
                                        editor.remove("ASKFORCONFIRMATION"+Integer.toString(numberOfButtons));
                                        editor.remove("ADDASTATUSBAR"+Integer.toString(numberOfButtons));
                                        editor.remove("STATUSBARLABEL"+Integer.toString(numberOfButtons));
                                        editor.remove("THEBUTTONTYPE"+Integer.toString(numberOfButtons));
                                    }
                                    // Host, port and user are stored exactly as typed, even if
                                    // empty.
                                    editor.putString("PINGIP" + numberOfButtons, editTextPingIP.getText().toString());
                                    editor.putString("PORT"+ numberOfButtons, editTextSSHPort.getText().toString());
                                    editor.putString("USERNAME"+ numberOfButtons, editTextSSHUsername.getText().toString());
                                    //encrypt the password using masterpassword
                                    try{
                                        // Same key derivation as runSshCommand: the first 16 bytes
                                        // of the SHA-1 digest of the decoded master password.
                                        String plainMasterPassword = MasterKeyHasher.decode(masterPassword);
                                        //key must be 16 bytes.
                                        String encryptedpassword = AesCipher.encrypt(editTextSSHPassword.getText().toString(), Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(plainMasterPassword.getBytes("UTF-8")), 16));

                                        // When encryption throws, no PASSWORD key is written for
                                        // this button and a toast reports the error.
                                        editor.putString("PASSWORD" + numberOfButtons, encryptedpassword);
                                    }catch(Exception ex){
                                        showToast("Error Encrypting Password - "+ ex);
                                    }
                                    //Get the button colour from the spinner
                                    String chosenColor = multiButtonSpinner.getSelectedItem().toString();
                                    String colorKey = "BTNCOLOR" + Integer.toString(numberOfButtons);
                                    String colorValue = "vv";
                                    // Custom stores "Custom:" plus customColorHex, e.g.
                                    // "Custom:#FF8800", which buildButtonGrid splits at the colon.
                                    if (chosenColor.equals("Custom")){
                                        colorKey = "BTNCOLOR" + Integer.toString(numberOfButtons);
                                        colorValue = "Custom:"+customColorHex;
                                    }else{
                                        colorKey = "BTNCOLOR" + Integer.toString(numberOfButtons);
                                        colorValue = chosenColor;
                                    }
                                    editor.putString(colorKey, colorValue);
                                    // Each button's keys are committed on their own, inside the
                                    // loop.
                                    editor.commit();

                                } catch (Exception ex) {
                                    showToast("Error Adding Button - " + ex);
                                }

                            } else {
                                showToast("Max Number of 200 Buttons Reached");
                                // Setting i to 200 ends the loop, since numbofbtns is at most 200.
                                i=200;
                            }

                        }
                        // The final count is stored once, after the loop.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("NumberOfButtons", numberOfButtons);
                        editor.commit();
                        try {
                            loadButtonSettings();
                        } catch (Exception ex) {
                            showToast("Error Loading the Arrays - " + ex);
                        }
                        //once buttons saved build up the main grid of buttons
                        try {
                            buildButtonGrid();
                        } catch (Exception ex) {
                            showToast("Error Loading the Buttons - " + ex);
                        }
                        //restart ping timer
                        startPingTimer();
                    }


                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //nothing to do
                    }
                });
                builder.create().show();
                return true;

            }catch(Exception ex){
                showToast("Error Adding Buttons - " + ex);
            }
        }

        if (id == R.id.action_multideleteenable) {

            // Toggles multi-delete mode and retitles the menu item to match.
            if (multiDeleteMode) {
                multiDeleteMode = false;
                item.setTitle("Enter Multi Delete Mode");
                //clear any buttons that might be selected
                if (!selectedButtonIds.isEmpty()) {
                    for (int i = 0; i < selectedButtonIds.size(); i++) {
                        // The stored ids are view ids, so findViewById returns each selected
                        // button directly.
                        Button selectedButton = findViewById(selectedButtonIds.get(i));
                        selectedButton.getBackground().clearColorFilter();
                    }
                    selectedButtonIds.clear();
                }

            } else {
                multiDeleteMode = true;
                item.setTitle("Exit Multi Delete Mode");
                showToast("Tap the buttons you want to delete and then choose 'Delete Selected Buttons' from the app menu.");
            }
            return true;
        }
        // Delete multiple buttons
        if (id==R.id.action_multideletebutton){

            // Deletion needs at least one selected button.
            if (selectedButtonIds.isEmpty()){
                showToast("You need to enter Multi Delete mode and select at least one button to delete first!");
            }else{
                //Ok really delete, ask a second time just to be sure.
                AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity2.this);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setTitle("Delete Confirmation");
                String dialogmessage = "Are you sure you want to delete all selected buttons? Single buttons can be deleted directly by long pressing and selecting delete. Before doing batch deletion we recommend you save your config just in case.";
                adb.setMessage(dialogmessage);
                // Yes routes to deleteSelectedButtons, which deletes and restarts the screen.
                adb.setPositiveButton("Yes Delete Them", (dialog, which) -> deleteSelectedButtons(dialog, which));
                adb.setNegativeButton("Cancel", null);
                adb.show();
            }
            return true;
        }

        if (id == R.id.action_appearance) {

            Intent appearnceintent = new Intent(this, Appearance.class);
            startActivity(appearnceintent);
            return true;
        }
        if (id == R.id.action_themes) {

            Intent appearnceintent = new Intent(this, Themes.class);
            startActivity(appearnceintent);
            return true;
        }
        // Reset sets the count to 1, turns off the four ping rows and removes every key of button
        // 1, then restarts the screen so it rebuilds from preferences.
        if (id==R.id.action_resetall){
            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity2.this);

            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setTitle("Reset Confirmation");
            alert.setMessage("Are you sure you want to delete all the buttons?");

            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //go ahead Reset everything

                    numberOfButtons = 1;
                    SharedPreferences.Editor editor = prefs.edit();
                    final Button resetFirstButton = findViewById(1001);
                    // Records the height of button 1001 as ImageScaleFactor before the screen is
                    // rebuilt.
                    editor.putInt("ImageScaleFactor", resetFirstButton.getHeight());
                    editor.apply();
                    editor.putInt("NumberOfButtons", numberOfButtons);
                    editor.putBoolean("showping1", false);
                    editor.putBoolean("showping2", false);
                    editor.putBoolean("showping3", false);
                    editor.putBoolean("showping4", false);
                    editor.commit();
                    showPing1=false;
                    showPing2=false;
                    showPing3=false;
                    showPing4=false;

                    try {
                        // Button 1's keys are removed so the single remaining button loads with
                        // defaults.
                        editor.remove("PINGIP"+ Integer.toString(1));
                        editor.remove("PORT"+ Integer.toString(1));
                        editor.remove("USERNAME"+ Integer.toString(1));
                        editor.remove("PASSWORD"+ Integer.toString(1));
                        editor.remove("USERSAKEY"+ Integer.toString(1));
                        editor.remove("RSAKEYPATH"+ Integer.toString(1));
                        editor.remove("BTNTEXT"+ Integer.toString(1));
                        editor.remove("BUTTONIMAGESTATE"+ Integer.toString(1));
                        editor.remove("BUTTONIMAGEPATH"+ Integer.toString(1));
                        editor.remove("BTNCOLOR1");
                        editor.remove("COMMANDONE"+ Integer.toString(1));
                        editor.remove("SHOWOUTPUT"+ Integer.toString(1));
                        editor.remove("ASKFORCONFIRMATION"+ Integer.toString(1));
                        editor.remove("ADDASTATUSBAR"+ Integer.toString(1));
                        editor.remove("STATUSBARLABEL"+ Integer.toString(1));
                        editor.remove("THEBUTTONTYPE"+ Integer.toString(1));
                        editor.commit();

                    }catch (Exception ex){
                        showToast("Error " + ex);
                    }
                    // finish then startActivity with the same intent restarts the screen, and
                    // onResume reads the reset values.
                    finish();
                    startActivity(getIntent());
                }
            });

            alert.setNegativeButton("Cancel", null);
            alert.show();
            return true;
        }
        if (id==R.id.action_showfaq) {

            FaqDialog faq = new FaqDialog(this);
            faq.showFaqs();
            return true;
        }
        if (id==R.id.action_showhelp){
            HelpDialog hd = new HelpDialog(this);
            hd.showHelp();

            return true;
        }
        // Loading saved settings only shows the trial dialog in this class.
        if (id==R.id.action_loadsettings) {

            //loading settings is not available in the lite version
            showTrialDialog();

            return true;
        }
        // Opens the name prompt; the write happens in saveSettingsToFile when OK is pressed.
        if (id==R.id.action_savesettings){
            showSaveSettingsDialog();

            return true;
        }

        if (id==R.id.action_updatewidgets) {
            //call for the app widget provider to do an update
            try {

                ComponentName thiswidget;
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
                thiswidget = new ComponentName(getApplication(), RaspSSHWidget.class);
                // Gets every placed widget of RaspSSHWidget and asks that class to redraw each
                // one.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thiswidget);
                Toast toast;
                if (appWidgetIds.length > 0) {
                    for (int widgetId : appWidgetIds) {
                        RaspSSHWidget.updateWidget(this, AppWidgetManager.getInstance(getApplication()), widgetId);
                    }
                    toast = Toast.makeText(this, "Widgets Updated" , Toast.LENGTH_LONG);
                }else toast = Toast.makeText(this, "No Widgets to Update" , Toast.LENGTH_LONG);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }catch(Exception ex){
                //oh well
            }
            return true;
        }

        if (id == R.id.action_security) {
            //change password etc
            Intent intentforcms = new Intent(this, ChangeMasterPassword.class);
            startActivity(intentforcms);
            return true;
        }
        if (id==R.id.action_filemanagement) {
            //let the user import, export or delete config, key and picture files.
            final CharSequence[] fileOptions = {"Import Config Files", "Export Config Files", "Delete Config Files", "Import Key Files","Delete Key Files", "Import Picture Files","Delete Picture Files"};
            // Offers seven file tasks; the position in fileOptions picks the case below.
            AlertDialog.Builder builderx = new AlertDialog.Builder(MainActivity2.this);
            builderx.setTitle("Do you want to...");

            builderx.setItems(fileOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Imports go through pickFileForImport with code 0 for config, 1 for key and 2
                    // for picture files; deletes go through openDeleteSettings with 0, 1 or 2.
                    switch(which) {
                        case 0:
                            // config file import
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                new AlertDialog.Builder(MainActivity2.this)
                                        .setTitle("Import Config File")
                                        .setMessage("Press CONTINUE to select a file to import. Warning: Existing files with the same name will be overwritten!")
                                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Code 0 brings the pick back to onActivityResult,
                                                // which copies it into the top-level folder.
                                                pickFileForImport(0);
                                            }
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }else {
                                showToast("The import feature is only available on Android 8 and above. On older versions of Android " +
                                        "please copy files into the appropriate directories manually. Please see the help for more details.");
                            }
                            break;
                        case 1:
                            // Config file export
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Export opens LoadSettings, and only on API 26 and later.
                                openLoadSettings();
                            }else {
                                showToast("The export feature is only available on Android 8 and above. On older versions of Android " +
                                        "you will need to copy files from the appropriate folders manually. Please see the help for more details.");
                            }
                            break;
                        case 2:
                            // config file delete
                            openDeleteSettings(0);
                            break;
                        case 3:
                            // ssh key file import
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                new AlertDialog.Builder(MainActivity2.this)
                                        .setTitle("Import Key File")
                                        .setMessage("Press CONTINUE to select a file to import. Warning: Existing files with the same name will be overwritten!")
                                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Code 1 makes onActivityResult copy the pick into
                                                // the keyfiles folder.
                                                pickFileForImport(1);
                                            }
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }else {
                                showToast("The import feature is only available on Android 8 and above. On older versions of Android " +
                                        "please copy files into the appropriate directories manually. Please see the help for more details.");
                            }
                            break;
                        case 4:
                            // ssh key file delete
                            openDeleteSettings(1);
                            break;
                        case 5:
                            // picture import
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                new AlertDialog.Builder(MainActivity2.this)
                                        .setTitle("Import Picture File")
                                        .setMessage("Press CONTINUE to select a file to import. Warning: Existing files with the same name will be overwritten!")
                                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Code 2 makes onActivityResult copy the pick into
                                                // the pictures folder.
                                                pickFileForImport(2);
                                            }
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }else {
                                showToast("The import feature is only available on Android 8 and above. On older versions of Android " +
                                        "please copy files into the appropriate directories manually. Please see the help for more details.");
                            }
                            break;
                        case 6:
                            // picture file delete
                            openDeleteSettings(2);
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), "A File Mgmt Error has Occured", Toast.LENGTH_SHORT);
                            currentToast.setGravity(Gravity.CENTER, 0, 0);
                            currentToast.show();
                    }
                }
            });
            AlertDialog alertx = builderx.create();
            alertx.show();
            //end of import and export file type selection
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops the ping timer while the screen is hidden; onResume starts a new one.
        stopPingTimer();
    }

    /**
     * Reloads everything the screen shows, in this order: trial state, drawer refresh, ping timer,
     * title and theme colours, global settings, per-button lists, the grid and the known_hosts
     * path. It then handles one-time prompts, namely the rating dialog, first-use tips, the image
     * scale measurement and the old-save-file warning, and ends by opening the Security screen
     * when no master password exists or showing the EULA dialog otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the options menu from R.menu.menu_main, dropping any title set while
        // multi-delete mode was on.
        invalidateOptionsMenu();
        multiDeleteMode = false;
        // One editor is shared by the rating, tips, override and image-scale steps below.
        SharedPreferences.Editor editor = prefs.edit();
        //Trial period code.

        if (prefs.contains("trialexpired")){
            // Once trialexpired is stored, the period is never checked again.
            trialActive=false;
        } else {
            // The install time is recorded only on a resume that finds none, then checked.
            if (!prefs.contains("systeminstallDateTime")){
                recordInstallTime();
            }
            checkTrialPeriod();
        }



        //nav drawer dynamic update code
        if (prefs.contains("NAVDrawerneedsupdating")) {
            // The flag is reset to false here so the drawer is refilled once each time it is set.
            Boolean drawerNeedsUpdating = prefs.getBoolean("NAVDrawerneedsupdating", false);
            if (drawerNeedsUpdating == true) {
                editor.putBoolean("NAVDrawerneedsupdating", false);
                editor.commit();
                //update the nav drawer
                NavigationView navigationView = findViewById(R.id.navigation_view);
                Menu menu = navigationView.getMenu();
                menu.clear();
                populateNavigationMenu(navigationView);
            }
        }
        //run again when component returns
        startPingTimer();

        //set the title and background image
        ActionBar actionBar = getSupportActionBar();
        // The title comes from CUSTOMTITLE when present.
        try {
            final String CUSTOMTITLE = "CUSTOMTITLE";
            if (prefs.contains(CUSTOMTITLE)) {
                actionBar.setTitle(prefs.getString(CUSTOMTITLE,""));
            }else{
                actionBar.setTitle("Raspberry SSH");
            }
        }catch(Exception ex){
            //oh well
        }
        ImageView iv = findViewById(R.id.backgroundimageview);
        try {

            final String BACKGROUNDCOLOR = "BACKGROUNDCOLOR";
            // A custom background colour replaces the wallpaper with a top-to-bottom gradient from
            // the colour to a darker blend, colours the action bar and status bar with it and sets
            // wallpaperNumber to 0.
            if (prefs.contains(BACKGROUNDCOLOR)) {
                final Integer backgroundColour = prefs.getInt(BACKGROUNDCOLOR, Color.parseColor("#E6E2DD"));

                // blendARGB with 0.3 keeps 70 % of each channel and adds 30 % of black, darkening
                // the colour.
                final Integer thedarkercolour = ColorUtils.blendARGB(backgroundColour, Color.BLACK, 0.3f);
                // setImageResource(0) clears any wallpaper picture so only the gradient background
                // shows.
                iv.setImageResource(0);
                iv.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        backgroundColour, thedarkercolour}));
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{backgroundColour, backgroundColour});
                gd.setCornerRadius(0f);
                actionBar.setBackgroundDrawable(gd);
                Window window = this.getWindow();
                window.setStatusBarColor(backgroundColour);
                wallpaperNumber = 0;

            } else {
                // Without a custom colour, the stored wallpaper number, default 1, picks the
                // theme; 1 and any unlisted number fall to the default case.
                wallpaperNumber = prefs.getInt("USEWALLPAPERNUMBER", 1);
                final Integer backgroundColour = Color.parseColor("#5B0417");
                // A 0.9 blend lands 90 % of the way to the second colour, so the gradient ends
                // close to it.
                final Integer thedarkercolour = ColorUtils.blendARGB(backgroundColour, Color.parseColor("#3F0311"), 0.9f);
                switch (wallpaperNumber) {

                    case 2:
                        final Integer backgroundColourAqua = Color.parseColor("#1E6581");
                        final Integer thedarkercoloraqua = ColorUtils.blendARGB(backgroundColourAqua, Color.parseColor("#0E303D"), 0.2f);
                        iv.setImageResource(0);
                        iv.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                backgroundColourAqua, thedarkercoloraqua}));
                        // The picture is drawn over the gradient background of the same view.
                        iv.setImageResource(R.drawable.futurelogowallpaper);
                        GradientDrawable gdaqua = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                0xFF1E6581, 0xFF1E6581});
                        gdaqua.setCornerRadius(0f);
                        actionBar.setBackgroundDrawable(gdaqua);
                        Window windowaqua = this.getWindow();
                        windowaqua.setStatusBarColor(Color.parseColor("#1E6581"));
                        break;

                    case 3:
                        final Integer backgroundColourF = Color.parseColor("#68838A");
                        final Integer thedarkercolourf = ColorUtils.blendARGB(backgroundColourF, Color.parseColor("#4C0611"), 0.3f);
                        iv.setImageResource(0);
                        iv.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                backgroundColourF, thedarkercolourf}));
                        GradientDrawable gdf = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                0xFF68838A, 0xFF68838A});
                        gdf.setCornerRadius(0f);
                        actionBar.setBackgroundDrawable(gdf);
                        Window windowf = this.getWindow();
                        windowf.setStatusBarColor(Color.parseColor("#68838A"));
                        break;

                    case 4:
                        final Integer backgroundColourKnit = Color.parseColor("#2E223C");
                        final Integer thedarkercolourknit = ColorUtils.blendARGB(backgroundColourKnit, Color.parseColor("#1F172F"), 0.3f);
                        iv.setImageResource(0);
                        iv.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                backgroundColourKnit, thedarkercolourknit}));
                        GradientDrawable gdknit = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                0xFF2E223C, 0xFF2E223C});
                        gdknit.setCornerRadius(0f);
                        actionBar.setBackgroundDrawable(gdknit);
                        Window windowknit = this.getWindow();
                        windowknit.setStatusBarColor(Color.parseColor("#2E223C"));
                        break;

                    default:
                        iv.setImageResource(0);
                        iv.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                backgroundColour, thedarkercolour}));
                        iv.setImageResource(R.drawable.rasplogowallpaper);

                        GradientDrawable gddef = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                0xFF5B0417, 0xFF5B0417});
                        gddef.setCornerRadius(0f);
                        actionBar.setBackgroundDrawable(gddef);
                        Window windowdef = this.getWindow();
                        windowdef.setStatusBarColor(Color.parseColor("#5B0417"));
                        break;
                }
            }
        }catch (Exception ex){
            Context context = getApplicationContext();
            Toast toast = Toast.makeText(context,  "Error setting theme background image/colours...", Toast.LENGTH_SHORT);
            toast.show();
        }

        final String TEXTCOLOR = "TEXTCOLOR";
        if (prefs.contains(TEXTCOLOR)){
            // Text and label colours default to white.
            textColor = prefs.getInt(TEXTCOLOR, Color.parseColor("#FFFFFF"));
        }else{
            textColor = Color.parseColor("#FFFFFF");
        }

        final String LABELTEXTCOLOR = "LABELTEXTCOLOR";
        if (prefs.contains(LABELTEXTCOLOR)){
            labelTextColor = prefs.getInt(LABELTEXTCOLOR, Color.parseColor("#FFFFFF"));
        }else{
            labelTextColor = Color.parseColor("#FFFFFF");
        }
        //Retrieve the stored master password
        final String MASTERPASSWORD = "MasterPassword";
        // The encoded master password, or null when none is set; the last step of this method
        // tests the same key.
        if (prefs.contains(MASTERPASSWORD)) {
            masterPassword = prefs.getString(MASTERPASSWORD, null);
        }else {
            masterPassword = null;
        }
        //get ssh timeout value here
        final String SSHTIMEOUT = "sshtimeout";
        // SSH timeout in milliseconds, default 10000.
        if (prefs.contains(SSHTIMEOUT)){
            sshTimeout = prefs.getInt(SSHTIMEOUT, 10000);
        }else {
            sshTimeout = 10000;
        }
        final String JVMTHREADFIX = "jvmthreadfix";
        if (prefs.contains(JVMTHREADFIX)){
            jvmThreadFix = prefs.getBoolean(JVMTHREADFIX, false);
        }else {
            jvmThreadFix = false;
        }
        // Each ping flag is reset to false before reading, so a removed key turns its row off.
        showPing1 = false;
        if (prefs.contains("showping1")){
            showPing1 = Boolean.valueOf(prefs.getBoolean("showping1", false));
        }
        showPing2 = false;
        if (prefs.contains("showping2")){
            showPing2 = Boolean.valueOf(prefs.getBoolean("showping2", false));
        }
        showPing3 = false;
        if (prefs.contains("showping3")){
            showPing3 = Boolean.valueOf(prefs.getBoolean("showping3", false));
        }
        showPing4 = false;
        if (prefs.contains("showping4")){
            showPing4 = Boolean.valueOf(prefs.getBoolean("showping4", false));
        }
        //debug mode - shows command output as a toast
        debugMode = true;
        // Debug and feedback modes default to on when their keys are absent.
        if (prefs.contains("debugmode")){
            debugMode = Boolean.valueOf(prefs.getBoolean("debugmode", true));
        }
        feedbackMode = true;
        if (prefs.contains("feedbackmode")){
            feedbackMode = Boolean.valueOf(prefs.getBoolean("feedbackmode", true));
        }
        overrideMode = false;
        if (prefs.contains("overridemode")) {
            overrideMode = Boolean.valueOf(prefs.getBoolean("overridemode", false));
            if (overrideMode) {
                //override mode is not supported when button number 1 is a WOL button, so disable it
                if(prefs.contains("THEBUTTONTYPE1")){
                    // Override mode is switched off and saved when button 1 has type 2.
                    if (Integer.valueOf(prefs.getInt("THEBUTTONTYPE1", 1))==2){
                        editor.putBoolean("overridemode",false);
                        editor.commit();
                        overrideMode = false;
                    }
                }
            }
        }else {
            overrideMode = false;
        }
        // Counts are read before loadButtonSettings and buildButtonGrid, which size the lists and
        // the grid from them.
        numberOfButtons = prefs.contains("NumberOfButtons") ? prefs.getInt("NumberOfButtons",1) : 1;
        buttonsPerRow = prefs.contains("buttonsperrow") ? prefs.getInt("buttonsperrow",2) : 2;

        // A missing host key leaves the field at its previous value.
        if (prefs.contains("pinghost1")) {
            pingHost1 = prefs.getString("pinghost1", "");
        }
        if (prefs.contains("pinghost2")) {
            pingHost2 = prefs.getString("pinghost2","");
        }
        if (prefs.contains("pinghost3")) {
            pingHost3 = prefs.getString("pinghost3", "");
        }
        if (prefs.contains("pinghost4")) {
            pingHost4 = prefs.getString("pinghost4", "");
        }
        //if you set the ping host name to something it will keep it, otherwise if no name defaults to ip address.
        if (prefs.contains("pinghostDisplayName1")) {
            displayName1 = prefs.getString("pinghostDisplayName1", "");
            // An empty name or one containing "Spare Ping Setting" shows the host instead; for
            // example a stored "Spare Ping Setting 2" with host nas shows nas.
            if (displayName1.contains("Spare Ping Setting") || displayName1.isEmpty()) displayName1 = pingHost1;
        }

        if (prefs.contains("pinghostDisplayName2")) {
            displayName2 = prefs.getString("pinghostDisplayName2", "");
            if (displayName2.contains("Spare Ping Setting") || displayName2.isEmpty())
                displayName2 = pingHost2;
        }
        if (prefs.contains("pinghostDisplayName3")) {
            displayName3 = prefs.getString("pinghostDisplayName3", "");
            if (displayName3.contains("Spare Ping Setting") || displayName3.isEmpty())
                displayName3 = pingHost3;
        }
        if (prefs.contains("pinghostDisplayName4")) {
            displayName4 = prefs.getString("pinghostDisplayName4", "");
            if (displayName4.contains("Spare Ping Setting") || displayName4.isEmpty())
                displayName4 = pingHost4;
        }
        // Strict checking keeps its previous value, true at start, when the key is absent.
        if (prefs.contains("stricthostchecking")) {
            strictHostChecking = prefs.getBoolean("stricthostchecking", true);
        }
        //set the output size here

        outputTextSize = prefs.contains("outputtextsize") ? prefs.getInt("outputtextsize", 0) : 0;


        //Then build up the arrays using the button settings saved

        try {
            // Lists must be loaded before the grid, which indexes them by slot.
            loadButtonSettings();
        } catch (Exception ex) {
            showToast("Error Loading the Arrays - "+ex);
        }


        //then build up the main grid of buttons
        try{
            buildButtonGrid();
        }catch (Exception ex){
            showToast("Error Loading the Buttons - "+ex);
        }
        // knownHostsPath is set here, after the grid is built and before the user can press an SSH
        // button.
        ensureKnownHostsFile();

        // The raised count is committed before the test below reads prefs. Example: prefs
        // holding 24 store 25, show the dialog and then store 26, so the dialog never appears
        // again.
        if (!prefs.contains("RateCount")) {
            // The first resume stores 1; the commit further down saves it.
            editor.putInt("RateCount", 1);
        } else {
            if (prefs.getInt("RateCount",0)<25){
                editor.putInt("RateCount", prefs.getInt("RateCount",0)+1);
                editor.commit();
            }
            // Reached with exactly 25 stored; the dialog's link becomes clickable by setting
            // LinkMovementMethod on its message view after show.
            if (prefs.getInt("RateCount",0)==25) {

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Please Rate!")
                        .setMessage(Html.fromHtml("<p>If you like this app and you haven't already done so please help me out by taking thirty seconds to rate it! Click the link to go directly to Google Play. <a href=\"https://play.google.com/store/apps/details?id=com.example.raspberrysshlite\">Raspberry SSH Lite on Google Play</a>.</p>"))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                // 26 stops both the increment and the dialog on later resumes.
                editor.putInt("RateCount",26);
            }
        }
        // Commits whatever the steps above put in the editor.
        editor.commit();
        //Show the tips on the first run only.
        if (!prefs.contains("ShowTip")&prefs.contains("MasterPassword")){
            // ShowTip is stored before the dialogs, so the tips show only on the first resume that
            // finds a master password.
            editor.putBoolean("ShowTip", false);
            editor.commit();
            FirstUseTipsDialog tipsDialog = new FirstUseTipsDialog(this);
            tipsDialog.showFirstUseTips();
            // The trial dialog and a storage permission request come with the tips.
            showTrialDialog();
            //do we have read storage permission?
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,READ_STORAGE_REQUEST_CODE);
        }
        // The first button is measured 3000 ms later, after layout, and its pixel height becomes
        // ImageScaleFactor for image scaling on later builds.
        if (!prefs.contains("ImageScaleFactor")){
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // View 1001 is the first grid button.
                    final Button firstButton = findViewById(1001);
                    editor.putInt("ImageScaleFactor", firstButton.getHeight());
                    editor.apply();
                }
            }, 3000);
        }
        // A one-time flag: it is removed before the warning shows, so the warning appears once per
        // time the flag is set.
        if(prefs.contains("JUSTLOADEDOLDSAVEFILE")){
            editor.remove("JUSTLOADEDOLDSAVEFILE");
            editor.commit();
            OldSaveFileDialog savefiledlg = new OldSaveFileDialog(this);
            savefiledlg.showOldSaveWarning();

        }

        if (!prefs.contains("MasterPassword")) {
            //always make sure dirs exist
            AssetCopier.createDirectories(this);
            //Launch the Security Activity
            Intent securityintent = new Intent(this, Security.class);
            // Without a master password the Security screen opens with a first-setup message and
            // RestoreDetected false, after the app directories are created.
            String message =
                    "All SSH passwords stored by the app are encrypted with an AES 128 bit key derived from a master password set by you. Please create a password between 4 and 16 characters to protect your data.";
            securityintent.putExtra("BLURB",message);
            securityintent.putExtra("RestoreDetected", false);
            startActivity(securityintent);
        }else {

            // With a master password the EULA dialog is requested on every resume; whether it
            // appears is up to EulaDialog.
            EulaDialog eulaDialog = new EulaDialog(this);
            eulaDialog.showEula();
        }
    }
    /**
     * Pings a host once and sets the status image with id 600000 + buttonid: green for a reply,
     * red for none, orange when ping printed nothing or could not run. buttonid 1 to 4 are the
     * fixed ping rows and 5 + slot the status bars. Reading the process output blocks the calling
     * thread, so PingTimerTask starts each call on its own thread.
     */
    public void pingHost(final String hostname, final Integer buttonid) {
        String ipad = "noip";
        try {
            // The name is resolved first; if that fails the literal text "noip" is pinged and the
            // colour follows from ping's output for it.
            ipad = InetAddress.getByName(hostname).getHostAddress();
        } catch (UnknownHostException e) {
            //oh well
        }
        // -c 1 sends one packet and -W 2 waits up to 2 seconds for its reply.
        String pingString = "ping -c 1 -W 2  " + ipad;

        try {
            Process exec = Runtime.getRuntime().exec(pingString);

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    exec.getInputStream()));
            String line;
            String tmp = "";
            // Reading to the end waits for ping to finish.
            while ((line = reader.readLine()) != null) {
                tmp = tmp + line + "\n";
            }
            // For a single packet, ping's summary says "1 received" or "0 received".
            Boolean zeroreceived = tmp.contains("0 received");
            Boolean onereceived = tmp.contains("1 received");
            if (tmp == "") {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ImageView localimageView = findViewById(600000 + buttonid);
                            localimageView.setImageResource(R.drawable.orangestatus2);
                        } catch (Exception e) {
                            showToast("Ping Error");
                        }
                    }
                });
            }
            if (zeroreceived) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView localimageView = findViewById(600000 + buttonid);
                        localimageView.setImageResource(R.drawable.redstatus2);
                    }
                });
            }
            if (onereceived) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView localimageView = findViewById(600000 + buttonid);
                        localimageView.setImageResource(R.drawable.greenstatus2);
                    }
                });
            }
            reader.close();
            // destroy ends the process if it is still alive after its output was read.
            exec.destroy();
        } catch (IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On an exec or read failure the image goes back to orange.
                    if (buttonid != null) {
                        ImageView localimageView = findViewById(600000 + buttonid);
                        localimageView.setImageResource(R.drawable.orangestatus2);
                    }
                }
            });
        }
    }
    /**
     * Shows a long, centred toast with the custom layout, but only when the previous toast is no
     * longer visible; a message arriving while one is showing is dropped. The first call has no
     * previous toast, so the null access lands in the catch, which shows it.
     */
    public void showToast(String message){
        LayoutInflater inflater = getLayoutInflater();
        // The layout is inflated with the custom_toast_layout_id view, if present, as its root.
        View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_layout_id));

        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        try {
            if (currentToast.getView().getWindowVisibility() != View.VISIBLE) {
                // A new Toast is made each time and its view replaced with the inflated layout, so
                // the layout's text is what shows.
                currentToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                currentToast.setGravity(Gravity.CENTER, 0, 0);
                currentToast.setView(layout);
                currentToast.show();
            }
        } catch (Exception ex) {
            currentToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            currentToast.setGravity(Gravity.CENTER, 0, 0);
            currentToast.setView(layout);
            currentToast.show();
        }

    }
    /**
     * Runs on the Timer's thread every five seconds: each enabled fixed ping row, and each button
     * whose action is "Add a Status Bar", gets a new thread calling pingHost, so one slow host
     * does not hold up the others. It reads numberOfButtons, buttonActions and pingIps, which the
     * main thread changes; the multi-add path stops and restarts the timer around its changes.
     */
    class PingTimerTask extends TimerTask {

        @Override
        public void run() {
            if (showPing1) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        pingHost(pingHost1, 1);
                    }
                };
                new Thread(runnable).start();
            }

            if (showPing2) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        pingHost(pingHost2, 2);
                    }
                };
                new Thread(runnable).start();
            }

            if (showPing3) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        pingHost(pingHost3, 3);
                    }
                };
                new Thread(runnable).start();
            }

            if (showPing4) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        pingHost(pingHost4, 4);
                    }
                };
                new Thread(runnable).start();
            }
            // i is the one-based button number; its slot is i − 1.
            int i = 1;
            //ping the host of each button that has a status bar
            while (i < numberOfButtons + 1) {
                //check button action is status bar
                String btn_action = buttonActions.get(i - 1);

                switch (btn_action) {
                    case "Add a Status Bar":
                        // btnno is copied into a final local so each thread keeps its own number.
                        final int btnno = i;
                        Runnable runnable = new Runnable() {
                            public void run() {
                                // btnno + 4 targets status image 600000 + btnno + 4, the same as
                                // 600005 + slot with slot = btnno − 1; button 3 gives 7, image
                                // 600007.
                                pingHost(pingIps.get(btnno - 1), btnno + 4);
                            }
                        };
                        new Thread(runnable).start();
                }
                i = i + 1;
            }
        }
    }
    /**
     * Replaces any running timer with a new one whose task first runs after 1000 ms and then every
     * 5000 ms; failures are ignored.
     */
    public void startPingTimer() {
        try {
            //if it already exists cancel the old timer
            if (refreshTimer != null) {
                // The old timer is cancelled first so two timers never ping at once.
                refreshTimer.cancel();
            }
            refreshTimer = new Timer();
            refreshTask = new PingTimerTask();
            //Set the schedule function
            refreshTimer.schedule(refreshTask, 1000, 5000);
        } catch (Exception ignored) {
        }

    }

    /**
     * Cancels the timer and its task; the field keeps the cancelled timer until startPingTimer
     * replaces it.
     */
    public void stopPingTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

    }

    public void startbuttoncolorpicker(final View thebutton) {
        // Opens a colour picker; the chosen colour is kept in customColorHex, paints the given
        // view and moves the colorspinner in that view's root to position 14.
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this,
                -1, new ColorPickerDialog.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int i) {
                // Only the low 24 bits are kept as #RRGGBB, dropping alpha: 0xFF12AB34 becomes
                // "#12AB34".
                customColorHex = String.format("#%06X", (0xFFFFFF & i));
                thebutton.setBackgroundColor(Color.parseColor(customColorHex));
                // The spinner is found from the passed view's root, so that view must sit in a
                // layout holding colorspinner.
                Spinner btncolourspin = thebutton.getRootView().findViewById(R.id.colorspinner);
                btncolourspin.setSelection(14);

            }
        });
        colorPickerDialog.show();
    }

    //Add Host Key Prompt
    public void showAddHostKeyDialog() {
        // Offers to save the host key captured by the last strict-mode failure; once written, the
        // next connection to that host passes the check.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Host Key");
        builder.setMessage("Strict Host Key Checking is enabled. Strict Host Key checking can be disabled via the app settings but your connection will be more secure with it turned on. An entry for this host does not exist in the app cache. Would you like to add it?");
        builder.setPositiveButton("Add Key", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //Write the key to a file
                try {
                    // appendKnownHost wraps write failures in RuntimeException, which lands here
                    // as a toast.
                    appendKnownHost(hostKey);
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Error - failed to write host key.");
                        }
                    });
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Show Key", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //show the dialog again together with the key details
                dialog.dismiss();
                // Show Key reopens this dialog and shows the key details in a toast over it.
                showAddHostKeyDialog();
                // currentHost and hostKeyFingerprint come from the same failed attempt as hostKey.
                showToast("Host:" + currentHost + "\n\nType:" + hostKey.getType() + "\n\nFingerprint:" + hostKeyFingerprint + "\n\nKey:" + hostKey.getKey());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void showHostKeyMismatchDialog() {
        // Offers to delete the stored key for currentHost after a mismatch; the next attempt then
        // ends in "reject HostKey" and the add-key dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("WARNING Host Key Mismatch");
        builder.setMessage("The Host Key does NOT match the host key already saved for this connection or the key is corrupt. If you are not expecting this you may be victim of a man in the middle attack. Proceed with caution. If you are expecting this click 'Delete Old Key' to delete the old key from the cache. You will be prompted to save the new key next time you try to connect. If you are not expecting this press 'Cancel' to return to the app. See app Help for more information.");
        builder.setPositiveButton("Delete Old Key", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // removeKnownHost drops every line for currentHost, including bracketed
                // host-and-port forms.
                try {
                    //Remove the old key from the file
                    removeKnownHost(currentHost);
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Error - failed to delete old host key and add new host key.");
                        }
                    });
                }
                dialog.dismiss();
            }
        });
        //only offer to show the new key if it could be read
        if (hostKeyAvailable) {
            // Shown only when runSshCommand read the new key and its fingerprint.
            builder.setNeutralButton("Show New Key", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    showHostKeyMismatchDialog();
                    showToast("Host:" + currentHost + "\n\nType:" + hostKey.getType() + "\n\nFingerprint:" + hostKeyFingerprint + "\n\nKey:" + hostKey.getKey());
                }
            });
        }
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    /**
     * Lists every regular file in the app's external files directory, sorted by path, with a
     * ".txt" ending removed. known_hosts is left out,
     * and subdirectories are skipped by isFile. Read permission is requested on every call.
     */
    public void populateNavigationMenu(NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        // The permission request does not hold up the listing below, which runs at once.
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,READ_STORAGE_REQUEST_CODE);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // getExternalFilesDir(null) is the same folder that saveSettingsToFile and config
            // imports write to.
            File[] files = getExternalFilesDir(null).listFiles();
            //Sort files alphabetically
            Arrays.sort(files);
            // Arrays.sort on File orders by path name, so entries appear in path order.
            for (File file : files) {
                if (file.isFile()) {
                    // The name is the text after the last slash.
                    int pos = file.getPath().toString().lastIndexOf("/");
                    String filenoext = file.getPath().toString().substring(pos + 1);
                    //Strip the .txt ending from the end of string; a name without it is listed whole.
                    //known_hosts is not listed.
                    if (!filenoext.equals("known_hosts")){
                        // Example: "garage.txt" is listed as "garage" and "notes.cfg" as
                        // "notes.cfg".
                        menu.add(filenoext.endsWith(".txt") ? filenoext.substring(0, filenoext.length() - 4) : filenoext);
                    }
                }
            }
        }
    }
    /**
     * Host key of the last failed strict-mode connection, set in runSshCommand's catch and read by
     * both host-key dialogs.
     */
    HostKey hostKey = null;
    /**
     * Fingerprint of hostKey, shown by the Show Key and Show New Key buttons.
     */
    String hostKeyFingerprint = null;
    /**
     * False when the key or its fingerprint could not be read; hides the Show New Key button.
     */
    Boolean hostKeyAvailable = false;
    /**
     * Path of known_hosts, set by ensureKnownHostsFile and null until then.
     */
    String knownHostsPath = null;
    /**
     * Host of the last failed connection, shown in the key dialogs and passed to removeKnownHost.
     */
    String currentHost = null;
}
