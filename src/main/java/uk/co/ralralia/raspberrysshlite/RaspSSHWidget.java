/*
 * Puts home-screen buttons on the launcher that mirror buttons stored in the app's
 * "natsappsettings" preferences, and runs the linked button's action when a widget is tapped.
 * updateWidget reads "Widget<id>Link" to find the button number, then that button's text and
 * colour to pick a layout, and wires a click broadcast that carries the widget id. onReceive
 * handles that click: it reads the button's settings and sets an "IsWidgetAlreadyRunning<id>"
 * flag. It then starts a worker thread for runSshCommand, which uses JSch, or for sendWakeOnLan,
 * which sends a UDP packet. The instance fields pass the context, widget id, host-checking choice
 * and known_hosts path from onReceive to that thread, so onReceive must set them before the thread
 * starts. runSshCommand clears the running flag on every exit, and onUpdate clears it whenever the
 * widgets are redrawn.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import app.support.AesCipher;
import app.support.MasterKeyHasher;
import app.support.UiThreadRunner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of App Widget functionality.
 */
public class RaspSSHWidget extends AppWidgetProvider {


    /**
     * Set from the broadcast in onReceive; showMessage, isTrialActive, runSshCommand and
     * sendWakeOnLan all read it, so they only work after onReceive has run on this instance.
     */
    Context context;

    // Strict checking is on until the stricthostchecking setting says otherwise, as in the app.
    Boolean strictHostKeyChecking=true;

    /**
     * Set in onReceive to the app's external files directory plus "/known_hosts", and only when
     * external storage is mounted. With strict checking on, runSshCommand opens this path, so any
     * failure to open it goes to the generic error message.
     */
    String knownHostsPath = null;

    /**
     * Loaded in onReceive from the per-widget running flag; true means an earlier tap's command
     * has not yet cleared the flag.
     */
    Boolean alreadyRunning=false;

    /**
     * The tapped widget's id from the click intent; it forms the "IsWidgetAlreadyRunning<id>" key
     * that every exit path of runSshCommand and onReceive resets.
     */
    Integer Widgetid=null;

    /**
     * When true, onReceive takes host, port, user, password, key flag and key path from button 1
     * rather than from the linked button; the command and output flag still come from the linked
     * button.
     */
    Boolean overridemode = false;


    /**
     * Reads the first 12 characters as six two-digit hex pairs with no separators, so
     * "A1B2C3D4E5F6" gives 0xA1, 0xB2 and so on, and any characters after the twelfth are ignored.
     * A non-hex pair, including one with a colon such as ":B", throws IllegalArgumentException,
     * and a string shorter than 12 characters makes substring throw. Both end up in
     * sendWakeOnLan's catch.
     */
    private static byte[] parseMacBytes(String macAddress) {

        Log.d("GetMacBytes", "method started");

        // convert hex string to byte values
        byte[] macBytes = new byte[6];
        for(int i = 0; i < 6; i++){

                try{
                    // Example: for i = 2 this reads characters 4 and 5; "C3" parses to 195, and
                    // the cast below stores it as the signed byte -61, which still has the bit
                    // pattern 0xC3.
                    Integer hex = Integer.parseInt(macAddress.substring(i*2, (i*2)+2), 16);
                    macBytes[i] = (byte)hex.intValue();
                } catch(NumberFormatException e) {
                    // A MAC that is not 12 hex digits is refused, so no wrong packet is sent.
                    throw new IllegalArgumentException("Invalid MAC address: " + macAddress, e);
                }

        }
        return macBytes;
    }

    /**
     * Builds the views for one widget and pushes them to the manager. An unconfigured widget (no
     * link key) keeps the default layout, and newtext stays null. Any exception inside the try
     * still lets the click intent be attached and the update be sent, using whatever views held at
     * that point.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId) {
        // Construct the RemoteViews object
        String pkg = context.getPackageName();
        RemoteViews views = new RemoteViews(pkg, R.layout.rasp_sshwidget);
        Integer buttontheme = null;
        String newtext = null;
        // White is used unless the stored colour has the form "Custom:<colour>".
        String CustomWidgetColourValue = "#FFFFFF";
        String WidgetBackground = null;


        try{
            SharedPreferences settings = context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);


            // The link key only exists once configuration has stored a button number for this
            // widget, so its presence tells a configured widget from a new one.
            if(settings.contains("Widget" + Integer.toString(appWidgetId) + "Link")){
                // Since config has been completed successfully we'll now prepare the
                // widget for correct settings

                           Integer pref = settings.getInt("Widget" + Integer.toString(appWidgetId) + "Link", 0);

                        //We get the text for the associated button and apply it to the widget
                        if(settings.contains("BTNTEXT" + Integer.toString(pref)))
                        {
                            // The text key uses the linked button number, e.g. link 3 reads
                            // "BTNTEXT3".
                            newtext = settings.getString("BTNTEXT" + pref, "Error");
                        }else{
                            newtext = "Error";
                        }

                //Now we check to see what colour theme should be attached

                WidgetBackground = "Raspberry";

                // "Raspberry" has no case in the theme switch, so a button with no stored colour
                // falls to -1 and the default layout.
                if(settings.contains("BTNCOLOR" + Integer.toString(pref)))
                {
                    WidgetBackground = settings.getString("BTNCOLOR" + pref, "Raspberry");
                }


                // Any value containing "Custom" is split on ':'. Without a colon, array[1] throws,
                // the outer catch absorbs it, and the widget keeps the default layout with no text
                // set.
                if(WidgetBackground.contains("Custom")) {

                    // Custom colours are stored as "Custom:<colour>"
                    String[] array = WidgetBackground.split(":");
                    CustomWidgetColourValue = array[1];
                    WidgetBackground = "Custom";
                }

                //Theme switch here
                    switch (WidgetBackground)
                    {
                        case "Grey":
                            buttontheme = 1;
                            break;
                        case "Orange":
                            buttontheme = 2;
                            break;
                        case "Purple":
                            buttontheme = 3;
                            break;
                        case "Green":
                            buttontheme = 4;
                            break;
                        case "Red":
                            buttontheme = 5;
                            break;
                        case "Teal":
                            buttontheme = 6;
                            break;
                        case "Off White":
                            buttontheme = 7;
                            break;
                        case "Clear":
                            buttontheme = 8;
                            break;
                        case "Translucent Blue":
                            buttontheme = 9;
                            break;
                        case "Translucent White":
                            buttontheme = 10;
                            break;
                        case "Square White Outline":
                            buttontheme = 11;
                            break;
                        case "Square Black Outline":
                            buttontheme = 12;
                            break;
                        case "Custom":
                            buttontheme = 13;
                            break;
                        case "Blue":
                            buttontheme = 0;
                            break;
                        default:
                            buttontheme = -1;
                            break;
                    }

                // Each case builds a fresh RemoteViews, which throws away anything set on the
                // earlier one; that is why the text is applied only after this switch.
                switch (buttontheme){

                    case 0:
                        //Blue
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetblue);
                    break;

                    case 1:
                        //Grey
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetgrey);
                        break;
                    case 2:
                        //Orange
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetorange);
                        break;
                    case 3:
                        //Purple
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetpurple);
                        break;
                    case 4:
                        //Green
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetgreen);
                        break;
                    case 5:
                        //Red
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetred);
                        break;
                    case 6:
                        //Teal
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetteal);
                        break;
                    case 7:
                        //Off White
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetoffwhite);
                        break;
                    case 8:
                        //Clear
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetclear);
                        break;
                    case 9:
                        //Translucent Blue
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetcustomblue);
                        break;
                    case 10:
                        //Translucent White
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetcustomwhite);
                        break;
                    case 11:
                        //Square White Outline
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetsquarewhite);
                        break;
                    case 12:
                        //Square Black Outline
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetsquareblack);
                        break;
                    case 13:
                        //custom

                        views = new RemoteViews(pkg, R.layout.rasp_sshwidgetcustom);

                        // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a few colour names.
                        // If it throws, the catch leaves the custom layout in place without its
                        // text.
                        views.setInt(R.id.widgettv, "setBackgroundColor", Color.parseColor(CustomWidgetColourValue));

                        break;

                    default:
                        views = new RemoteViews(pkg, R.layout.rasp_sshwidget);
                        break;
                }
            }

            // Runs for unconfigured widgets too, where newtext is still null.
            views.setTextViewText(R.id.widgetbutton, newtext);
        }catch(Exception e)
        {
            //An error just means that there was an issue getting the widget preference.
        }

        // Instruct the widget manager to update the widget

        //  Clicking the button broadcasts back to this provider with the widget id
        Intent intent = new Intent(context, RaspSSHWidget.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the widget id as the request code keeps one PendingIntent per widget. Intent
        // matching ignores extras, so a shared request code would make every widget reuse one
        // intent and one id extra. The intent has no action, which is how onReceive tells these
        // taps apart from system widget broadcasts.
        views.setOnClickPendingIntent(R.id.widgetbutton, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE));


        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Besides redrawing, this clears each widget's running flag, so a flag left true (for example
     * when the process died mid-command) is cleared on the next update broadcast.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
            //Reset the running thread variable:
            SharedPreferences.Editor editor = context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE).edit();
            editor.putBoolean("IsWidgetAlreadyRunning" + Integer.toString(id), false);
            editor.apply();
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Returns true only while "systeminstallDateTime" exists and fewer than 48 whole hours have
     * passed since it. Example: installed 47 h 59 min ago, toHours truncates to 47, so the result
     * is true; at exactly 48 h it is false. A missing key, an install time in the future, or any
     * exception gives false. It reads this.context, so it may only be called after onReceive.
     */
    public Boolean isTrialActive() {
        SharedPreferences settings = context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
        try {

            //We check for how long the app has been installed for
            long Now = System.currentTimeMillis();
            //wee check to see if we have previously grabbed the installDateTime setting.
            if(settings.contains("systeminstallDateTime")) {
                long installTime = settings.getLong("systeminstallDateTime", 1234);
                //Just in case there is something weird here, we return false.
                if(installTime>Now){
                    return false;
                }
                else{
                    //Check to see if it is more than 48 hours
                    long diff = TimeUnit.MILLISECONDS.toHours(Now - installTime);

                    // The comparison is on whole hours, so partial hours never count toward the
                    // limit.
                    if (diff < 48) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }

        } catch (Exception e) {
            //Error: Assume false.
            return false;
        }
    }


    /**
     * Opens MessageActivity with the title and text by sending a PendingIntent, and is called from
     * the worker thread. With request code 0 and FLAG_UPDATE_CURRENT, each call replaces the
     * extras of the same pending intent. A cancelled intent is only printed, and the user sees
     * nothing.
     */
    public void showMessage(String Title, String message) {

        Intent messageIntent = new Intent();
        messageIntent.setClass(this.context, MessageActivity.class);
        messageIntent.putExtra("TheTitle", Title);
        messageIntent.putExtra("TheMessage", message);
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, messageIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {contentIntent.send(this.context, 0, messageIntent);} catch (PendingIntent.CanceledException e) {System.out.println("Sending contentIntent failed: ");}
    }

    /**
     * Runs on the worker thread that onReceive starts. It decrypts the stored password, connects
     * with a 10-second timeout, and runs one exec command, optionally gathering its output for a
     * dialog. Both the success and the failure path clear this widget's running flag with commit
     * before returning.
     */
    public void runSshCommand(String host, Integer port, String username, String password, Boolean useKeys, String RsaKeyLocation, String command, Boolean showOutputDialog, String masterPassword){


        JSch jsch = new JSch();
        Session session = null;
        ChannelExec channel = null;

        // If decryption fails, this literal is used as the login password or key passphrase, so
        // the failure shows up as an authentication error, not here.
        String decryptpassword = "DecryptFail";

                try
                {
                    // The AES key is the first 16 of the 20 SHA-1 bytes of the decoded master
                    // password. Any exception in decode, digest or decrypt leaves the value above
                    // in place.
                    String plainMasterPassword = MasterKeyHasher.decode(masterPassword);
                    MessageDigest instance = MessageDigest.getInstance("SHA-1");
                    byte[] digest = instance.digest(plainMasterPassword.getBytes("UTF-8"));
                    //decrypt the stored password with a key made from the master password
                    decryptpassword = AesCipher.decrypt(password, Arrays.copyOf(digest, 16));

                } catch (Exception e)
                {
                    // On failure the password stays "DecryptFail"
                }



        // Creating Properties object
        Properties config = new Properties();


        try {
            // The known hosts are loaded only in strict mode, where the session below is also set
            // to "yes", so a host missing from that file makes connect fail.
            if(this.strictHostKeyChecking) {
                jsch.setKnownHosts(new FileInputStream(knownHostsPath));
            }


            if(useKeys)
            {
                // An empty decrypted password means the key file is loaded without a passphrase.
                if(decryptpassword.length()==0){
                    // Leave it blank here...
                    jsch.addIdentity(RsaKeyLocation);
                } else {
                    jsch.addIdentity(RsaKeyLocation, decryptpassword);
                }
            }

            // Using the Session object allows for the creation of an SSH session
            // Pass username, hostname and port as parameters while getting the session object
            session = jsch.getSession(username, host, port);

            // With keys, the decrypted value serves only as the key passphrase and no login
            // password is set.
            if(!useKeys){
                // Set password if not using RSA KEY
                session.setPassword(decryptpassword);
            }

            // StrictHostKeyChecking follows the stricthostchecking setting
            if(this.strictHostKeyChecking)
            {
                config.put("StrictHostKeyChecking", "yes");
            }else {
                config.put("StrictHostKeyChecking", "no");
            }

            // Adding the configuration to the session
            session.setConfig(config);

            // Now connecting with ten seconds timed out value
            session.connect(10000);

            // Create instance of the channel with type "exec"
            channel = (ChannelExec) session.openChannel("exec");


            // The command string is sent unchanged to the remote side to run.
            channel.setCommand(command);

            // Opens the exec channel, which sends the command set above.
            channel.connect();

            // Polls stdout, stderr and extended data once a second, appending only what
            // available() reports so that reads never block, until the channel closes.
            if(showOutputDialog){

                InputStream in = channel.getInputStream();
                InputStream err = channel.getErrStream();
                InputStream extra = channel.getExtInputStream();
                byte[] tmp = new byte[1024];
                String standard = "";
                String error = "";
                String extraError = "";
                while (true) {
                    while (in.available() > 0) {
                        int i = in.read(tmp, 0,
                                1024);
                        if (i < 0)
                            break;
                        standard = standard + new String(tmp, 0, i);
                    }
                    while (err.available() > 0) {
                        int i = err
                                .read(tmp, 0,
                                        1024);
                        if (i < 0)
                            break;
                        error = error + new String(tmp, 0,
                                i);
                    }

                    while (extra.available() > 0) {
                        int i = extra
                                .read(tmp, 0,
                                        1024);
                        if (i < 0)
                            break;
                        extraError = extraError + new String(tmp, 0,
                                i);
                    }

                    // After close, the loop runs again while stdout still holds bytes, so the tail
                    // of the output is read before the streams are closed.
                    if (channel.isClosed()) {
                        if (in.available() > 0)
                            continue;
                        in.close();
                        err.close();
                        extra.close();
                        String output = "";
                        if(standard == "" && error == "" && extraError == ""){
                            output = "No Info Available";
                        } else {
                            output = standard;
                        }

                        // stdout, stderr and extended text are joined with no separator; "No Info
                        // Available" is shown only when all three stayed empty.
                        String the_message = output + error + extraError;

                        // The command itself becomes the dialog title.
                        showMessage(command, the_message);
                        break;
                    }
                    else{
                        try {Thread.sleep(1000); }catch(Exception e){}
                    }
                }


            }else {
                // Without the dialog, the channel and session are closed after one second whether
                // or not the command has finished.
                Thread.sleep(1000);
            }



            channel.disconnect();

            // Disconnect the session
            session.disconnect();

        } catch (Exception e) {
            // The session may still be null if the failure happened before getSession, for example
            // while reading the known_hosts file or the key.
            if (session != null) {
                session.disconnect();
            }

            // Every failure, from decryption to authentication, timeout or a bad host, leads to
            // this one generic message.
            showMessage("Error", "An error has occurred. Please try running your command by pressing the associated button in the main application for a more detailed error message.");

            //An error has apparently occured, so we reset the running flag and apply changes
            SharedPreferences.Editor editor = this.context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE).edit();
            // commit writes synchronously, which is acceptable here because this runs on the
            // worker thread.
            editor.putBoolean("IsWidgetAlreadyRunning" + Integer.toString(this.Widgetid), false);
            editor.commit();
            return;
        }

        //We reset the running flag and apply changes:

        SharedPreferences.Editor editor = this.context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE).edit();
        // On the normal path the flag is also cleared after the output dialog has been requested,
        // or after the one-second wait.
        editor.putBoolean("IsWidgetAlreadyRunning" + Integer.toString(this.Widgetid), false);
        editor.commit();


    }

    /**
     * A null MAC returns quietly with no toast. The packet is 6 bytes of 0xFF followed by the MAC
     * 16 times, sent once to UDP port 9 at ipAddress, which getByName resolves whether it is a
     * name or a literal address. Any exception, including a bad MAC or an unresolvable host, only
     * shows the error toast.
     */
    public void sendWakeOnLan(String ipAddress, String macAddress){

        if (macAddress == null) {
            return;
        }

        try {
            // convert hex string to byte values
            byte[] macBytes = parseMacBytes(macAddress);

            // normal UDP discard port
            int udpDiscardPort = 9;

            // wake on lan packet representation
            //
            // [ 0 - 5 ]	=>	synchronization stream 6*(0xFF)
            // [ 6 - 101 ]	=> 16* mac-address
            int udpPackageSize = (6 * 1) + (16 * macBytes.length);
            // With a 6-byte MAC this is 6 + 16 * 6 = 102 bytes.
            byte[] udpPackage = new byte[udpPackageSize];

            // set synchronization stream bytes
            for(int i = 0; i < 6; i++){
                udpPackage[i] = (byte)0xFF;
            }

            // copy mac address into each of the 16 blocks of the udp package
            for(int i = 6; i < udpPackageSize; i+=macBytes.length){
                // i takes the values 6, 12, … 96, so the sixteenth copy fills bytes 96 to 101 and
                // the loop stops exactly at the end.
                System.arraycopy(macBytes, 0, udpPackage, i, macBytes.length);
            }

            InetAddress destAddress = InetAddress.getByName(ipAddress);


            // send udp package to the target address
                DatagramPacket packet = new DatagramPacket(udpPackage, udpPackageSize, destAddress, udpDiscardPort);
                // try-with-resources closes the socket after the single send; nothing is retried.
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(packet);
                }


            // Toasts must be shown from the main thread, and this method runs on the worker thread
            // onReceive starts.
            UiThreadRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(RaspSSHWidget.this.context, "WOL Packet Sent", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });

        } catch (Exception ex) {


            UiThreadRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(RaspSSHWidget.this.context, "Error Sending Magic Packet, check your settings...", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });

        }

    }

    /**
     * Removes each deleted widget's link and running flag and calls
     * RaspSSHWidgetConfigureActivity.removeWidgetText. The button settings it pointed to are left
     * untouched.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        SharedPreferences.Editor editor;
        for (int appWidgetId : appWidgetIds) {
            // When the user deletes the widget, delete the preference associated with it.
            RaspSSHWidgetConfigureActivity.removeWidgetText(context, appWidgetId);

            try {
                editor = context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE).edit();
                editor.remove("Widget" + Integer.toString(appWidgetId)+ "Link");
                editor.remove("IsWidgetAlreadyRunning" + Integer.toString(appWidgetId));
                editor.apply();
            }catch(Exception e){
                Toast toast = Toast.makeText(this.context, "Error 231412312322", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

    }

    /**
     * Intents with no action are the widget taps built in updateWidget. Any intent with an action
     * goes to the superclass, which dispatches update, delete and the other widget callbacks. A
     * tap is checked in order: invisible theme, button type, running flag, trial limit, button
     * count, then host. Only then is the SSH worker started.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        this.context = context;
        // Reset on every broadcast so a value from an earlier broadcast is never reused.
        alreadyRunning = false;

        BaseBundle extras = intent.getExtras();
        if (action == null) {
           if (extras != null) {
               Integer widgetid = null;
               try {
               // A missing extra yields INVALID_APPWIDGET_ID (0), so the keys become "Widget0Link"
               // and "IsWidgetAlreadyRunning0".
               widgetid = extras.getInt(
                       AppWidgetManager.EXTRA_APPWIDGET_ID,
                       AppWidgetManager.INVALID_APPWIDGET_ID);

               this.Widgetid = widgetid;


               Integer buttonnum = null;

                   SharedPreferences settings = context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);

                   if(settings.contains("Widget" + Integer.toString(widgetid)+ "Link")){

                       // A linked widget uses its stored button number; an unlinked one is treated
                       // as button 0.
                       Integer pref = settings.getInt("Widget" + Integer.toString(widgetid)+ "Link", 1);

                       buttonnum = pref;


                   }else{
                       buttonnum = 0;
                   }

                   //We also want to check to see if we have a button that is of invisible theme.
                   // If we do, we tell the user and stop
                   String WidgetBackground = "Raspberry";

                   if(settings.contains("BTNCOLOR" + Integer.toString(buttonnum)))
                   {
                       WidgetBackground = settings.getString("BTNCOLOR" + buttonnum, "Raspberry");
                   }

                   // This check comes before the running flag is set, so returning here leaves
                   // nothing to reset.
                   if(WidgetBackground.equals("Invisible")) {
                       Toast toast = Toast.makeText(this.context, "Error: Widget is linked to invisible button!", Toast.LENGTH_SHORT);
                       toast.setGravity(Gravity.CENTER, 0, 0);
                       toast.show();
                       return;
                   }

                   //We get the type of button to perform associated action:

                   Integer Buttontype = 1; //assume the button is a SSH type unless specified by button:

                   // Type 2 means Wake on LAN; a missing key or any other value is treated as SSH.
                   if(settings.contains("THEBUTTONTYPE" + buttonnum)){
                       Buttontype = settings.getInt("THEBUTTONTYPE" + buttonnum, 1);
                   }

                   // The WOL path reads the MAC from the button's command slot and the address
                   // from its PINGIP slot. It skips the running flag, trial, button-count and
                   // override checks.
                   if(Buttontype==2)
                   {
                        //We are pressing a WAKE ON LAN button:

                       String thehostip = "NoIPtherereallyreallyreallyisnoipphyeajrightthen";
                       String themac = "Your Command Here";
                       if (settings.contains("PINGIP" + buttonnum))
                       {
                           thehostip = settings.getString("PINGIP" + buttonnum, "NoIPtherereallyreallyreallyisnoipphyeajrightthen");
                       }

                       if (settings.contains("COMMANDONE" + buttonnum))
                       {
                           themac = settings.getString("COMMANDONE" + buttonnum, "");
                       }

                       // Send the WOL packet on a background thread

                       String hostip = thehostip;
                       // Copied into locals because the anonymous Runnable needs effectively final
                       // values.
                       String mac = themac;
                       Thread thread = new Thread(new Runnable() {
                           @Override
                           public void run() {
                               RaspSSHWidget.this.sendWakeOnLan(hostip, mac);
                           }
                       });
                       thread.start();


                       return;
                   }

                   //We have to check to see if we in fact have a command running:
                   //If we do, then just alert and return.
                   if(settings.contains("IsWidgetAlreadyRunning" + Integer.toString(this.Widgetid))){
                       // A stored true means an earlier SSH run for this widget has not yet
                       // cleared its flag.
                       alreadyRunning = settings.getBoolean("IsWidgetAlreadyRunning" + Integer.toString(this.Widgetid), false);

                   }else {
                       //There is no value, so it's okay to run
                       alreadyRunning = false;
                   }

                   // This flag is what stops a second tap from starting a parallel command on the
                   // same widget.
                   if(this.alreadyRunning){
                       Toast toast = Toast.makeText(this.context, "The command is already running...", Toast.LENGTH_SHORT);
                       toast.setGravity(Gravity.CENTER, 0, 0);
                       toast.show();
                       return;
                   }

                   // The flag is set before any further checks. Each early return below clears it
                   // again, and once the worker starts, runSshCommand clears it.
                   SharedPreferences.Editor editor = settings.edit();
                   editor.putBoolean("IsWidgetAlreadyRunning" + Integer.toString(this.Widgetid), true);
                   editor.apply();

                   // Stays null when no master password is stored; decryption then fails and the
                   // password becomes "DecryptFail".
                   String themasterpassword = null;
                   if(settings.contains("MasterPassword"))
                   {
                       themasterpassword = settings.getString("MasterPassword", null);
                   }

                   if(settings.contains("overridemode"))
                   {
                       this.overridemode = settings.getBoolean("overridemode", false);
                   }else {
                       this.overridemode = false;
                   }



                   //Get number of buttons currently in use:
                   Integer numofbuttons = 1;
                   // Without a stored count, one button is assumed.
                   if(settings.contains("NumberOfButtons")){
                       numofbuttons = settings.getInt("NumberOfButtons",1);
                   }

                   //Outside the trial period only buttons 1 and 2 can be linked

                   if(isTrialActive()== false && buttonnum > 2){

                       // Buttons 1 and 2 always run; e.g. button 3 after the 48-hour trial shows
                       // this message and clears the flag.
                       showMessage("Trial Expired", "Linking a widget to a button with a number greater than 2 is disabled in the Lite version.");
                       String indprop = "IsWidgetAlreadyRunning" + Integer.toString(this.Widgetid);
                       editor.putBoolean(indprop, false);
                       editor.commit();
                       return;
                   }

                   // Example: a widget linked to button 4 after the count drops to 3 stops here.
                   if(buttonnum > numofbuttons){
                       Toast toast = Toast.makeText(this.context, "The button the widget was linked to no longer seems to exist.", Toast.LENGTH_SHORT);
                       toast.setGravity(Gravity.CENTER, 0, 0);
                       toast.show();

                       editor.putBoolean("IsWidgetAlreadyRunning" + Integer.toString(this.Widgetid), false);
                       editor.apply();
                       return;
                   }

                   // This sentinel, or an empty string, marks a missing host and is rejected a few
                   // steps below.
                   String hostip = "NoIPtherereallyreallyreallyisnoipphyeajrightthen";
                   if (this.overridemode)
                   {
                       if(settings.contains("PINGIP" + 1)){
                           hostip = settings.getString("PINGIP" + 1, "NoIPtherereallyreallyreallyisnoipphyeajrightthen");
                       }

                   }else{

                       if(settings.contains("PINGIP" + buttonnum)){
                           hostip = settings.getString("PINGIP" + buttonnum, "NoIPtherereallyreallyreallyisnoipphyeajrightthen");
                       }

                   }


                   // The same sentinel is checked in both modes, so a missing PINGIP on button 1
                   // in override mode is also refused.
                   if("NoIPtherereallyreallyreallyisnoipphyeajrightthen".equals(hostip) || "".equals(hostip)) {
                       Toast toast = Toast.makeText(this.context, "No Host Address - please check your settings!", Toast.LENGTH_SHORT);
                       toast.setGravity(Gravity.CENTER, 0, 0);
                       toast.show();

                       editor.putBoolean("IsWidgetAlreadyRunning" + Integer.toString(this.Widgetid), false);
                       editor.commit();
                       return;

                   }

                   // The port is kept as a string; a non-numeric value makes the parse further
                   // down throw, and the outer catch then clears the flag.
                   String ThePort = "22";

                   if(this.overridemode){
                       if(settings.contains("PORT" + 1)){
                           ThePort = settings.getString("PORT" + 1, "22");
                       }
                   }else {
                       if(settings.contains("PORT" + buttonnum)){
                           ThePort = settings.getString("PORT" + buttonnum, "22");
                       }
                   }

                   // These placeholders are used only when the key is missing; a stored empty
                   // value is passed on as is.
                   String userName = "AUserName";

                   if(this.overridemode){
                       if(settings.contains("USERNAME" + 1)){
                           userName = settings.getString("USERNAME"+ 1, "");
                       }
                   }else {
                       if(settings.contains("USERNAME" + buttonnum)){
                           userName = settings.getString("USERNAME"+ buttonnum, "");
                       }
                   }

                   String thePassword = "Password";

                   if(this.overridemode){
                       if(settings.contains("PASSWORD" + 1)){
                           thePassword = settings.getString("PASSWORD" + 1, "");
                       }
                   }else {
                       if(settings.contains("PASSWORD" + buttonnum)){
                           thePassword = settings.getString("PASSWORD" + buttonnum, "");
                       }

                   }

                   Boolean usekey = false;

                   if(this.overridemode){
                       if(settings.contains("USERSAKEY" + 1)){
                           usekey = settings.getBoolean("USERSAKEY" + 1, false);
                       }
                   }else {
                       if(settings.contains("USERSAKEY" + buttonnum)){
                           usekey = settings.getBoolean("USERSAKEY" + buttonnum, false);
                       }
                   }


                   // The literal "null" stands for no key path; it matters only when the key flag
                   // is true.
                   String Path = "null";

                   if(this.overridemode){
                       if(settings.contains("RSAKEYPATH" + 1)){
                           Path = settings.getString("RSAKEYPATH"+ 1, "null");
                       }
                   }else {
                       if(settings.contains("RSAKEYPATH" + buttonnum)){
                           Path = settings.getString("RSAKEYPATH"+ buttonnum, "null");
                       }
                   }


                   // The command and the output flag always come from the linked button, even in
                   // override mode.
                   String commandone = "Your Command Here";
                   if(settings.contains("COMMANDONE" + buttonnum)){
                       commandone = settings.getString("COMMANDONE" + buttonnum, "");
                   }

                   Boolean showoutput = false;
                   if(settings.contains("SHOWOUTPUT" + buttonnum)){
                       showoutput = settings.getBoolean("SHOWOUTPUT" + buttonnum, false);
                   }

                   // A global setting; without it the field keeps its initial true.
                   if(settings.contains("stricthostchecking")){
                       this.strictHostKeyChecking = settings.getBoolean("stricthostchecking", true);
                   }

                   try{

                       String state = Environment.getExternalStorageState();

                       if (Environment.MEDIA_MOUNTED.equals(state))
                       {
                           // getExternalFilesDir may return null; the NullPointerException from
                           // getPath is swallowed and the path keeps its earlier value.
                           this.knownHostsPath = this.context.getExternalFilesDir(null).getPath();
                           this.knownHostsPath = this.knownHostsPath + "/known_hosts";

                       }

                   }catch(Exception e){
                       // Do nothing here.
                   }



                   // A port such as "abc" throws here before any thread starts, and the flag is
                   // reset by the code after the catch.
                   final Integer portNumber = Integer.parseInt(ThePort);

                   final   String thehost = hostip;
                   final  Boolean useKey = usekey;
                   final  String thePath = Path;
                   final  String thecommand = commandone;
                   final   Boolean showdialog = showoutput;
                   final   String usePass = thePassword;
                   final   String username = userName;
                   final   String master = themasterpassword;
                   // All values are captured as finals, and the instance fields set above are read
                   // from this thread.
                   Thread thread = new Thread(new Runnable() {
                       @Override
                       public void run() {
                           RaspSSHWidget.this.runSshCommand(thehost, portNumber, username, usePass, useKey, thePath, thecommand, showdialog, master);
                       }
                   });
                   // onReceive returns as soon as the thread starts; the running flag, not the
                   // broadcast, tracks the command from here.
                   thread.start();
                   return;



               } catch(Exception e)
               {
                   //if any error happens, we're going to do nothing and cancel everything.

               }

               //Something went wrong, so we reset the running flag

               SharedPreferences.Editor editor = context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE).edit();
               // Reached only when something in the try threw; early returns and the normal
               // hand-off never get here.
               editor.putBoolean("IsWidgetAlreadyRunning" + Integer.toString(this.Widgetid), false);
               editor.commit();
           }
       } else {
            // Lets AppWidgetProvider route system actions to onUpdate, onDeleted, onEnabled and
            // onDisabled.
            super.onReceive(context, intent);
       }
    }
}
