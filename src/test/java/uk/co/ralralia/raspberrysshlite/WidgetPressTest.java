/*
 * Robolectric tests of pressing the home-screen widget: each test saves buttons, places widgets
 * linked to them, clicks a widget and checks the outcome. The outcome is read from the
 * MessageActivity the widget starts, from the latest toast, or from a UDP socket. setUp turns
 * strict host checking off so SSH commands can reach the local SshTestServer, which tearDown
 * stops. Tests wait for the per-widget "IsWidgetAlreadyRunning" flag to clear before the next
 * press, since the command runs in the background.
 */
package uk.co.ralralia.raspberrysshlite;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.ralralia.raspberrysshlite.TestSupport.prefs;
import static uk.co.ralralia.raspberrysshlite.WidgetConfigureTest.*;

/** Pressing the widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetPressTest {

    /**
     * A fresh server is started for each test, and its port() is what the saved buttons connect
     * to.
     */
    SshTestServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.firstStart("master1");
        server = new SshTestServer("pi", "raspberry", 0);
        GlobalSettings settings = Robolectric.buildActivity(GlobalSettings.class).setup().get();
        // The click toggles the setting from its default of true; the assert confirms false was
        // stored, because the test server's host key would otherwise be rejected.
        settings.findViewById(R.id.stricthostcheckBox).performClick();
        assertFalse(prefs().getBoolean("stricthostchecking", true));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Idling after the click lets the widget's broadcast be handled before the caller asserts on
     * toasts or flags.
     */
    static void press(int id) {
        widgetButton(id).performClick();
        TestSupport.idle();
    }

    /** Waits for the MessageActivity the widget starts and returns its title and text. */
    static String message() throws InterruptedException {
        Intent[] started = new Intent[1];
        // Each poll pops one intent off the started-activity queue, so intents for other
        // activities are discarded and the wait ends only on one naming MessageActivity.
        TestSupport.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(MessageActivity.class.getName()));
        MessageActivity shown = Robolectric.buildActivity(MessageActivity.class, started[0]).setup().get();
        // The message text is read as the first child of the content view and joined to the title
        // with "|", e.g. "echo hello widget|hello widget\n".
        TextView text = (TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        return shown.getTitle() + "|" + text.getText();
    }

    static boolean running(int id) {
        // A missing key counts as not running, which is how the deletion test sees the flag
        // removed.
        return prefs().getBoolean("IsWidgetAlreadyRunning" + id, false);
    }

    @Test
    public void pressRunsLinkedButtonsCommandAndShowsOutput() throws Exception {
        saveButton(1, "127.0.0.1", server.port(), "raspberry", "Hello", "echo hello widget", 0);
        int id = placeWidget(1);
        // With the key removed, the widget reads strict checking as on, so the SSH attempt fails
        // and only the generic error is shown.
        prefs().edit().remove("stricthostchecking").commit();
        press(id);
        assertEquals("Error|An error has occurred. Please try running your command by pressing the associated button in the main application for a more detailed error message.", message());
        // Without this wait, the next press could still see the flag and get the "already running"
        // toast instead.
        TestSupport.waitUntil(() -> !running(id));

        prefs().edit().putBoolean("stricthostchecking", false).commit();
        press(id);
        assertEquals("echo hello widget|hello widget\n", message());
        TestSupport.waitUntil(() -> !running(id));
    }

    @Test
    public void wolButtonSendsMagicPacketToPort9OnItsHost() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(9, InetAddress.getByName("127.0.0.1"))) {
            // The 10-second timeout makes a missing packet fail the test instead of hanging it.
            receiver.setSoTimeout(10000);
            ButtonSettings s = Robolectric.buildActivity(ButtonSettings.class,
                    new Intent(app(), ButtonSettings.class).putExtra("thebuttonnumber", 1001)).setup().get();
            s.findViewById(R.id.usebuttonforwol).performClick();
            ((EditText) s.findViewById(R.id.PINGIP1)).setText("127.0.0.1");
            ((EditText) s.findViewById(R.id.COMMAND)).setText("00:a9:a1:23:12:0d");
            s.onclicksave(null);
            press(placeWidget(1));

            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            receiver.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            // A magic packet is 6 bytes of 0xFF followed by the MAC 16 times: 6 + 16 × 6 = 102,
            // checked by the loop at offsets 6, 12 … 96.
            assertEquals(102, data.length);
            byte[] mac = {0x00, (byte) 0xa9, (byte) 0xa1, 0x23, 0x12, 0x0d};
            assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, -1}, Arrays.copyOf(data, 6));
            for (int i = 6; i < 102; i += 6) {
                assertArrayEquals(mac, Arrays.copyOfRange(data, i, i + 6));
            }
            TestSupport.waitUntil(() -> "WOL Packet Sent".equals(ShadowToast.getTextOfLatestToast()));

            // The "g" is not a hex digit, so the press must only toast an error; the short timeout
            // then proves no packet was sent.
            prefs().edit().putString("COMMANDONE1", "00a9a123120g").commit();
            press(placeWidget(1));
            TestSupport.waitUntil(() -> "Error Sending Magic Packet, check your settings...".equals(ShadowToast.getTextOfLatestToast()));
            receiver.setSoTimeout(700);
            assertThrows(SocketTimeoutException.class, () -> receiver.receive(packet));
        }
    }

    @Test
    public void refusedPressesGiveTheirMessageAndClearTheRunningFlag() throws Exception {
        addButtons(2);
        saveButton(1, "", server.port(), "raspberry", "One", "echo one", 0);
        saveButton(3, "127.0.0.1", server.port(), "raspberry", "Three", "echo three", 0);
        int one = placeWidget(1);
        int two = placeWidget(2);
        int three = placeWidget(3);

        press(one);
        assertEquals("No Host Address - please check your settings!", ShadowToast.getTextOfLatestToast());
        assertFalse(running(one));

        // The password "wrong" plays no part here: the press is refused with the invisible-button
        // toast, not the SSH error seen later.
        saveButton(1, "127.0.0.1", server.port(), "wrong", "One", "echo one", 15);
        press(one);
        assertEquals("Error: Widget is linked to invisible button!", ShadowToast.getTextOfLatestToast());

        // 49 hours puts the install time just past two days, so pressing the widget for button 3
        // gives the Lite-version refusal.
        long twoDaysAgo = System.currentTimeMillis() - 49L * 3600 * 1000;
        prefs().edit().putLong("systeminstallDateTime", twoDaysAgo).commit();
        press(three);
        assertEquals("Trial Expired|Linking a widget to a button with a number greater than 2 is disabled in the Lite version.", message());
        assertFalse(running(three));

        saveButton(1, "127.0.0.1", server.port(), "wrong", "One", "echo one", 0);
        press(one);
        assertEquals("Error|An error has occurred. Please try running your command by pressing the associated button in the main application for a more detailed error message.", message());
        TestSupport.waitUntil(() -> !running(one));

        // The sleep keeps the first run busy, so the immediate second press finds the flag set and
        // toasts, then the first run's output still arrives.
        saveButton(1, "127.0.0.1", server.port(), "raspberry", "One", "sleep 1; echo one", 0);
        press(one);
        press(one);
        assertEquals("The command is already running...", ShadowToast.getTextOfLatestToast());
        assertEquals("sleep 1; echo one|one\n", message());
        TestSupport.waitUntil(() -> !running(one));

        // Buttons 1000+n open button n's settings; button 3 is deleted before 2, and each deletion
        // is confirmed with "Yes".
        for (int n : new int[]{3, 2}) {
            Robolectric.buildActivity(ButtonSettings.class,
                    new Intent(app(), ButtonSettings.class).putExtra("thebuttonnumber", 1000 + n)).setup().get().deleteanentry(null);
            TestSupport.clickIfShowing("Yes");
        }
        press(two);
        assertEquals("The button the widget was linked to no longer seems to exist.", ShadowToast.getTextOfLatestToast());
        assertFalse(running(two));

        // Deleting widget one removes only its own link and running flag, while widget two keeps
        // its link to button 2.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app(), RaspSSHWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, one));
        TestSupport.idle();
        assertFalse(prefs().contains("Widget" + one + "Link"));
        assertFalse(prefs().contains("IsWidgetAlreadyRunning" + one));
        assertEquals(2, prefs().getInt("Widget" + two + "Link", 0));
    }
}
