/*
 * Drives the Change Master Password screen under Robolectric, reaching it from the main screen's
 * security menu item. The helper change fills the old password and both new fields and then
 * submits, so each attempt is one call. A refused input must keep the screen open, show a reason
 * in errortextview and leave the stored MasterPassword preference untouched. A good change must
 * show a toast and finish the screen. It must also leave every button password decryptable with a
 * key built from the new master password, which is then proven by an SSH login against a local
 * test server.
 */
package uk.co.ralralia.raspberrysshlite;

import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Arrays;

import app.support.AesCipher;
import app.support.MasterKeyHasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Change Master Password. */
@RunWith(RobolectricTestRunner.class)
public class MasterPasswordChangeTest {

    /**
     * Returns the activity instance started by the menu item, so callers can type into its fields
     * directly.
     */
    private static ChangeMasterPassword open(ActivityController<MainActivity2> main) {
        return TestSupport.openFromMenu(main.get(), R.id.action_security, ChangeMasterPassword.class).get();
    }

    private static void change(ChangeMasterPassword screen, String old, String new1, String new2) {
        TestSupport.type(screen, R.id.oldpassword, old);
        TestSupport.type(screen, R.id.password1, new1);
        TestSupport.type(screen, R.id.password2, new2);
        // All three fields are typed before the handler is called directly with a null view, so
        // one call covers a whole attempt on the same screen instance.
        screen.changemasterpassword(null);
    }

    @Test
    public void eachRefusedChangeSaysWhyAndKeepsThePassword() {
        TestSupport.firstStart("master1");
        ChangeMasterPassword screen = open(TestSupport.openMain());
        // The stored value is captured before any attempt, so each refused case is checked against
        // the exact original string and not just against the new password.
        String stored = TestSupport.prefs().getString("MasterPassword", null);
        // Each row holds old, new, confirm and the expected message, and each row breaks one rule:
        // a wrong old password, a 3-character new password below the 4 to 16 range, a mismatched
        // confirmation, and a new password equal to the old.
        String[][] cases = {
                {"wrong1", "newpass1", "newpass1", "Old Password Incorrect!"},
                {"master1", "abc", "abc", "Error: Password needs to be between 4 and 16 characters!"},
                {"master1", "newpass1", "newpass2", "New Passwords do not match!"},
                {"master1", "master1", "master1", "New Password is the same as the old one!"}};
        for (String[] c : cases) {
            change(screen, c[0], c[1], c[2]);
            assertEquals(c[3], ((TextView) screen.findViewById(R.id.errortextview)).getText().toString());
            // A refusal must keep the screen open so the user can retry, because the same screen
            // instance is reused for every row.
            assertFalse(screen.isFinishing());
            assertEquals(stored, TestSupport.prefs().getString("MasterPassword", null));
        }
    }

    @Test
    public void goodChangeReencryptsEveryPasswordAndAnSshButtonStillLogsIn() throws Exception {
        // Port 0 lets the server take a free port, which port() reads back when the buttons are
        // filled in. The server is stopped in finally even if an assertion fails.
        SshTestServer server = new SshTestServer("pi", "raspberry", 0);
        try {
            TestSupport.firstStart("master1");
            ActivityController<MainActivity2> main = TestSupport.openMain();
            // Two add-button presses give two grid buttons, so re-encryption is checked on more
            // than one stored password.
            main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_addbutton));
            main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_addbutton));
            // Clicking the box in Global Settings turns strict host checking off, so the later
            // login does not stop at a host-key prompt.
            TestSupport.openFromMenu(main.get(), R.id.action_settings, GlobalSettings.class).get()
                    .findViewById(R.id.stricthostcheckBox).performClick();
            // Button 1 gets the server's real password so that it can log in. Button 2 gets a
            // different password, to prove that each slot is re-encrypted separately.
            String[] passwords = {"raspberry", "second-pw"};
            for (int n = 1; n <= 2; n++) {
                ButtonSettings button = TestSupport.buttonSettings(main.get(), n);
                TestSupport.type(button, R.id.PINGIP1, "127.0.0.1");
                TestSupport.type(button, R.id.PORT, Integer.toString(server.port()));
                TestSupport.type(button, R.id.USERNAME1, "pi");
                TestSupport.type(button, R.id.PASSWORD1, passwords[n - 1]);
                TestSupport.type(button, R.id.COMMAND, "echo logged-in-" + n);
                button.onclicksave(null);
            }
            // Pausing and resuming makes the main screen reload the saved buttons before the
            // master password is changed.
            main.pause().resume();

            ChangeMasterPassword screen = open(main);
            change(screen, "master1", "newmaster9", "newmaster9");
            assertEquals("Password Updated", ShadowToast.getTextOfLatestToast());
            assertTrue(screen.isFinishing());
            SharedPreferences prefs = TestSupport.prefs();
            String master = prefs.getString("MasterPassword", null);
            assertEquals("newmaster9", MasterKeyHasher.decode(master));
            // Rebuilds the AES key as the SHA-1 of the decoded master password's UTF-8 bytes, cut
            // to its first 16 of 20 bytes. Decryption here succeeds only if both passwords were
            // re-encrypted under the new master password.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1")
                    .digest(MasterKeyHasher.decode(master).getBytes("UTF-8")), 16);
            for (int n = 1; n <= 2; n++) {
                assertEquals(passwords[n - 1], AesCipher.decrypt(prefs.getString("PASSWORD" + n, ""), key));
            }
            // Only two buttons exist, so the change must not write a password for a third slot.
            assertFalse(prefs.contains("PASSWORD3"));

            main.pause().resume();
            // View 1001 is grid button 1. Pressing it after a resume proves that the app itself
            // can still decrypt the re-encrypted password and log in.
            main.get().findViewById(1001).performClick();
            // The echoed text arrives as a toast from a background connection, so the test polls
            // until it appears.
            TestSupport.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("logged-in-1"));
            main.pause();
        } finally {
            server.stop();
        }
    }
}
