package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.ralralia.raspberrysshlite.TestSupport.idle;
import static uk.co.ralralia.raspberrysshlite.TestSupport.waitUntil;

/** Grid buttons running commands on a real SSH server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SshButtonTest {

    static final String MASTER = "master1";
    SshTestServer server;
    ActivityController<MainActivity2> controller;
    MainActivity2 main;
    SharedPreferences prefs;
    File files;

    @Before
    public void setUp() throws Exception {
        TestSupport.firstStart(MASTER);
        // Port 0 lets the server pick a free port. Tests read it back through port(), and one test
        // restarts the server on that same port.
        server = new SshTestServer("pi", "raspberry", 0);
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        main = controller.get();
        // Opening the same preference file that the app reads lets setPref change its settings
        // directly.
        prefs = main.getSharedPreferences("natsappsettings", 0);
        files = main.getExternalFilesDir(null);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Stops the main screen's ping timer so that it does not keep running after the server and
        // the test are gone.
        main.stopPingTimer();
    }

    /** Long-presses the grid button, fills its settings screen as a user and saves; key is a file in keyfiles/ or null. */
    void editButton(int n, String host, String port, String user, String password, String command,
                    boolean showOutput, boolean ask, String key) throws InterruptedException {
        // The long press starts ButtonSettings, and started waits for that start and returns its
        // intent.
        Intent intent = started(() -> main.findViewById(1000 + n).performLongClick());
        ButtonSettings settings = Robolectric.buildActivity(ButtonSettings.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.PINGIP1)).setText(host);
        ((EditText) settings.findViewById(R.id.PORT)).setText(port);
        ((EditText) settings.findViewById(R.id.USERNAME1)).setText(user);
        ((EditText) settings.findViewById(R.id.PASSWORD1)).setText(password);
        ((EditText) settings.findViewById(R.id.COMMAND)).setText(command);
        // tick sets each box to the wanted state instead of toggling it blindly, because
        // performClick flips whatever state was saved before.
        tick(settings.findViewById(R.id.showoutputcb), showOutput);
        tick(settings.findViewById(R.id.askforconfirmationcb), ask);
        tick(settings.findViewById(R.id.usersakeycheckbox), key != null);
        if (key != null) {
            settings.findViewById(R.id.browseforrsakeybutton).performClick();
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            // The key picker's content view holds the key file list as its second child, and its
            // items are the names of files in keyfiles/.
            ListView list = (ListView) ((ViewGroup) shadowOf(picker).getView()).getChildAt(1);
            for (int i = 0; i < list.getCount(); i++) {
                if (key.equals(list.getItemAtPosition(i))) {
                    // Every item equal to key is clicked, so if no file has that name, no key is
                    // chosen.
                    list.performItemClick(null, i, i);
                }
            }
        }
        settings.onclicksave(null);
        // A save that passes validation finishes the settings screen, so this assertion catches a
        // save that was refused.
        assertTrue(settings.isFinishing());
        // Pause and resume make the main screen reload the saved button before the test presses
        // it.
        controller.pause().resume();
        idle();
    }

    Intent started(Runnable action) throws InterruptedException {
        // Drains activity starts left over from earlier steps, so the intent returned afterwards
        // is the one caused by action.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        action.run();
        // peek waits without consuming the intent, so the final get returns that same intent.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    static void tick(View box, boolean on) {
        if (((CheckBox) box).isChecked() != on) {
            box.performClick();
        }
    }

    void editButton(int n, String command, boolean showOutput, boolean ask) throws InterruptedException {
        editButton(n, "127.0.0.1", "" + server.port(), "pi", "raspberry", command, showOutput, ask, null);
    }

    void setPref(String key, boolean value) {
        // commit writes synchronously, and the resume that follows makes the main screen read the
        // new value.
        prefs.edit().putBoolean(key, value).commit();
        controller.pause().resume();
        idle();
    }

    String toastAfterPress(int n) throws InterruptedException {
        // The count is taken before the press because the latest toast may still hold text from an
        // earlier press. Waiting for the count to grow ensures that the returned text is new.
        int before = ShadowToast.shownToastCount();
        main.findViewById(1000 + n).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    AlertDialog dialogAfter(Runnable action) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // Waits for a different dialog object that is also showing, because the previous newest
        // dialog can still be returned after it has closed.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    AlertDialog dialogAfterPress(int n) throws InterruptedException {
        return dialogAfter(() -> main.findViewById(1000 + n).performClick());
    }

    void waitIdle(int n) throws InterruptedException {
        // buttonBusyFlags is indexed from 0, so button n uses n - 1. Waiting for the flag to clear
        // keeps the next press from being ignored as a press on a busy button.
        waitUntil(() -> !main.buttonBusyFlags.get(n - 1));
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void passwordButtonShowsOutputCopiesItAndIgnoresASecondPress() throws Exception {
        setPref("stricthostchecking", false);
        // The server's shell expands $((6*7)), so the output is hello-42 and not the literal text.
        editButton(1, "echo hello-$((6*7))", true, false);
        AlertDialog output = dialogAfterPress(1);
        assertEquals("Command: echo hello-$((6*7))", shadowOf(output).getTitle().toString());
        TextView text = (TextView) ((ViewGroup) shadowOf(output).getView()).getChildAt(0);
        // The output dialog's text starts with a newline, while the neutral button copies only the
        // command output, hello-42 with its trailing newline.
        assertEquals("\nhello-42\n", text.getText().toString());
        click(output, AlertDialog.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello-42\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitIdle(1);
        // After a successful run, button 1's label shows a check mark.
        assertEquals("\u2713", ((Button) main.findViewById(1001)).getText().toString());

        File runs = new File(files, "runs.txt");
        // The server runs on this machine, so counting the lines in runs.txt counts how often the
        // command really ran. sleep 1 keeps the first run busy long enough for the second press to
        // land.
        editButton(1, "echo run >> " + runs + "; sleep 1; echo done", false, false);
        int before = ShadowToast.shownToastCount();
        main.findViewById(1001).performClick();
        // View 3001 is visible while button 1 is running. The second press lands in that window
        // and must be ignored.
        waitUntil(() -> main.findViewById(3001).getVisibility() == View.VISIBLE);
        main.findViewById(1001).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > before);
        assertEquals("done\n", ShadowToast.getTextOfLatestToast());
        waitIdle(1);
        // A single line in runs.txt proves that the second press did not start another run.
        assertEquals(1, Files.readAllLines(runs.toPath()).size());
        assertEquals(View.GONE, main.findViewById(3001).getVisibility());
    }

    @Test
    public void askForConfirmationNoRunsNothingAndYesRuns() throws Exception {
        setPref("stricthostchecking", false);
        File ran = new File(files, "ran.txt");
        editButton(1, "echo yes > " + ran + "; echo confirmed", false, true);
        AlertDialog ask = dialogAfterPress(1);
        // The confirmation dialog appears before any connection is made.
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("Are you sure?"));
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        // The pause gives a wrongly started command time to create ran.txt before the test checks
        // that the file is absent.
        Thread.sleep(500);
        idle();
        assertFalse(ran.exists());
        // Declining must also clear the busy flag, or the next press would be ignored.
        assertFalse(main.buttonBusyFlags.get(0));

        int before = ShadowToast.shownToastCount();
        click(dialogAfterPress(1), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> ShadowToast.shownToastCount() > before);
        assertEquals("confirmed\n", ShadowToast.getTextOfLatestToast());
        assertTrue(ran.exists());
    }

    String makeKey(String name, String passphrase) throws Exception {
        // Each call makes a fresh 2048-bit RSA key pair with JSch.
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        File key = new File(files, "keyfiles/" + name);
        // Without a passphrase the private key file is written unencrypted. With one, it is
        // encrypted using the passphrase's UTF-8 bytes.
        if (passphrase == null) {
            pair.writePrivateKey(key.getPath());
        } else {
            pair.writePrivateKey(key.getPath(), passphrase.getBytes("UTF-8"));
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        pair.writePublicKey(line, "test");
        // The public key line that JSch writes is parsed as an authorized_keys entry, and its key
        // is added to the server, so the server accepts this key pair.
        server.authorizedKeys.add(AuthorizedKeyEntry.parseAuthorizedKeyEntry(line.toString("UTF-8").trim())
                .resolvePublicKey(null, null, PublicKeyEntryResolver.FAILING));
        // The name is returned so that callers can pass it straight to editButton as the entry to
        // pick.
        return name;
    }

    @Test
    public void privateKeyFileWithAndWithoutPassphrase() throws Exception {
        setPref("stricthostchecking", false);
        String port = "" + server.port();
        // The password field is empty because this key has no passphrase. For a key file, that
        // field carries the key's passphrase.
        editButton(1, "127.0.0.1", port, "pi", "", "echo plain key", false, false, makeKey("plain_key", null));
        assertEquals("plain key\n", toastAfterPress(1));
        waitIdle(1);

        // For the protected key, the password field holds its passphrase.
        editButton(1, "127.0.0.1", port, "pi", "open sesame", "echo locked key", false, false, makeKey("locked_key", "open sesame"));
        assertEquals("locked key\n", toastAfterPress(1));
        waitIdle(1);

        // Picks the existing locked_key file again with no passphrase, which must fail with the
        // authentication message that mentions a password-protected key.
        editButton(1, "127.0.0.1", port, "pi", "", "echo locked key", false, false, "locked_key");
        assertEquals("Error - an authentication failure has occurred. If you are using an SSH key protected with a password check it is correct.", toastAfterPress(1));
    }

    @Test
    public void overrideModeRunsButtonTwoWithButtonOnesConnection() throws Exception {
        setPref("stricthostchecking", false);
        editButton(1, "echo one", false, false);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_addbutton));
        // Button 2 has no host, port, user or password of its own. With overridemode on, it runs
        // over button 1's connection, and $USER expands to pi on the server.
        editButton(2, "", "", "", "", "echo two via $USER", false, false, null);
        setPref("overridemode", true);
        assertEquals("two via pi\n", toastAfterPress(2));
    }

    @Test
    public void restoreDetectedAsksForMasterPasswordThenStoredPasswordStillWorks() throws Exception {
        setPref("stricthostchecking", false);
        editButton(1, "echo restored", false, false);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removing the app's keystore entry leaves the stored password undecryptable, which is the
        // state the app treats as a restore.
        keyStore.deleteEntry("RaspberrySSHKey");

        // Instead of connecting, the press starts Security with RestoreDetected set.
        Intent opened = started(() -> main.findViewById(1001).performClick());
        assertEquals(Security.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("RestoreDetected", false));
        // The button stays marked busy after this press, so the test waits for it to clear before
        // going on.
        waitIdle(1);

        Security security = Robolectric.buildActivity(Security.class, opened).setup().get();
        ((EditText) security.findViewById(R.id.password1)).setText(MASTER);
        ((EditText) security.findViewById(R.id.password2)).setText(MASTER);
        // Entering the master password twice through the first-time path sets things up again, so
        // button 1's stored password works afterwards.
        security.setmasterpasswordfirsttime(null);
        assertTrue(security.isFinishing());
        controller.pause().resume();
        idle();
        assertEquals("restored\n", toastAfterPress(1));
    }

    String knownHosts() throws Exception {
        // Reads known_hosts from the external files folder as UTF-8, where an empty string means
        // that no host key is stored.
        return new String(Files.readAllBytes(new File(files, "known_hosts").toPath()), "UTF-8");
    }

    @Test
    public void strictHostCheckingAddsKeyThenDeletesChangedKey() throws Exception {
        // Strict host checking is left at its default here, so the first press stops at Add Host
        // Key while known_hosts is still empty.
        editButton(1, "echo known", false, false);
        AlertDialog add = dialogAfterPress(1);
        assertEquals("Add Host Key", shadowOf(add).getTitle().toString());
        assertEquals("", knownHosts());
        // The neutral button shows the key details as a toast and brings back the same prompt.
        // That toast text is kept so it can be compared with what gets stored.
        AlertDialog again = dialogAfter(() -> click(add, AlertDialog.BUTTON_NEUTRAL));
        assertEquals("Add Host Key", shadowOf(again).getTitle().toString());
        String shown = ShadowToast.getTextOfLatestToast();
        click(again, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Host Added", ShadowToast.getTextOfLatestToast());
        // A stored entry has three space-separated fields: [host]:port, key type and key. The host
        // is bracketed because the port is not 22.
        String[] fields = knownHosts().trim().split(" ");
        assertEquals(3, fields.length);
        assertEquals("[127.0.0.1]:" + server.port(), fields[0]);
        assertTrue(shown.startsWith("Host:127.0.0.1\n\nType:" + fields[1] + "\n\nFingerprint:SHA256:"));
        assertTrue(shown.endsWith("\n\nKey:" + fields[2]));
        assertEquals(1, knownHosts().split("\n").length);
        assertEquals("known\n", toastAfterPress(1));
        waitIdle(1);

        int port = server.port();
        server.stop();
        // A new server on the same port presents a different host key, so the stored entry no
        // longer matches.
        server = new SshTestServer("pi", "raspberry", port);
        AlertDialog mismatch = dialogAfterPress(1);
        assertEquals("WARNING Host Key Mismatch", shadowOf(mismatch).getTitle().toString());
        // Accepting the mismatch warning deletes the stored key instead of replacing it, so the
        // next press asks to add the key again.
        click(mismatch, AlertDialog.BUTTON_POSITIVE);
        assertEquals("", knownHosts());
        waitIdle(1);
        assertEquals("Add Host Key", shadowOf(dialogAfterPress(1)).getTitle().toString());
    }

    @Test
    public void strictCheckingOffRunsAtOnceAndErrorsAreToldApart() throws Exception {
        setPref("stricthostchecking", false);
        editButton(1, "echo first press", false, false);
        assertEquals("first press\n", toastAfterPress(1));
        // With checking off, the command runs on the first press and no host key is recorded.
        assertEquals("", knownHosts());
        waitIdle(1);

        String port = "" + server.port();
        editButton(1, "127.0.0.1", port, "pi", "wrong", "echo x", false, false, null);
        assertEquals("Error - authentication failure. Check user name and password. ", toastAfterPress(1));
        waitIdle(1);
        // A plain-text file under keyfiles/ gives the invalid-key message. Deleting it, with the
        // button settings unchanged, then gives the missing-file message.
        Files.write(new File(files, "keyfiles/bad_key").toPath(), "not a key".getBytes());
        editButton(1, "127.0.0.1", port, "pi", "", "echo x", false, false, "bad_key");
        assertEquals("Error - could not connect. The RSA key seems to be invalid...", toastAfterPress(1));
        waitIdle(1);
        new File(files, "keyfiles/bad_key").delete();
        assertEquals("Error - cant seem to find the RSA key. No such file or directory", toastAfterPress(1));
        waitIdle(1);

        // Once the server is stopped, its port refuses connections.
        server.stop();
        editButton(1, "echo x", false, false);
        // The app's "failed to connect" / "Unable to resolve host" branches match Android's socket texts; the JVM's land in the general one.
        String generic = "Error - check your settings and that the device is on and connected! com.jcraft.jsch.JSchException: java.net.";
        assertEquals(generic + "ConnectException: Connection refused", toastAfterPress(1));
        waitIdle(1);
        editButton(1, "nosuchhost.invalid", port, "pi", "raspberry", "echo x", false, false, null);
        // The .invalid domain never resolves. startsWith is used because the exception text can
        // carry more after the host name.
        assertTrue(toastAfterPress(1).startsWith(generic + "UnknownHostException: nosuchhost.invalid"));
    }
}
