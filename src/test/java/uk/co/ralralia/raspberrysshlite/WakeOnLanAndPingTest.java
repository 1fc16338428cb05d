package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import static uk.co.ralralia.raspberrysshlite.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Wake-on-LAN buttons and ping status icons. */
@RunWith(RobolectricTestRunner.class)
public class WakeOnLanAndPingTest {
    /**
     * Must hold the same six bytes the tests type as MAC text, since magicPacket builds the
     * expected datagram from it.
     */
    private static final byte[] MAC = {0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E};
    /**
     * The reserved .invalid domain never resolves, giving a host that always fails lookup.
     */
    private static final String UNRESOLVABLE = "nosuchhost.invalid";

    private ActivityController<MainActivity2> controller;
    private MainActivity2 main;
    /**
     * Bound to a system-chosen port in setUp; makeWol types that port into the button, so it must
     * exist before any settings are filled in.
     */
    private DatagramSocket socket;

    @Before
    public void setUp() throws Exception {
        TestSupport.firstStart("secret1");
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        main = controller.get();
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() {
        socket.close();
        controller.pause();
    }

    @Test
    public void wolButtonSendsMagicPacket() throws Exception {
        ButtonSettings settings = openButtonSettings();
        makeWol(settings, "127.0.0.1", "00:1A:2B:3C:4D:5E");
        settings.onclicksave(null);
        SharedPreferences prefs = main.getSharedPreferences("natsappsettings", 0);
        // The MAC is stored with its separators removed, 00:1A:2B:3C:4D:5E becoming 001A2B3C4D5E,
        // and the button type becomes 2; the default 1 makes a missing key fail.
        assertEquals("001A2B3C4D5E", prefs.getString("COMMANDONE1", null));
        assertEquals(2, prefs.getInt("THEBUTTONTYPE1", 1));
        backToMain();

        main.findViewById(1001).performClick();
        // Exactly one 102-byte magic packet is expected: it must arrive within 5 s, and no second
        // one within 700 ms.
        assertArrayEquals(magicPacket(), receive(5000));
        assertNothingMore();
        // waitUntil runs the looper until the toast appears, allowing for it being posted later.
        TestSupport.waitUntil(() -> "WOL Packet Sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void confirmationSendsOnlyAfterYes() throws Exception {
        ButtonSettings settings = openButtonSettings();
        // Dash separators must give the same packet as colons.
        makeWol(settings, "127.0.0.1", "00-1A-2B-3C-4D-5E");
        type(settings, R.id.BTNTEXT, "Wake PC");
        ((CheckBox) settings.findViewById(R.id.askforconfirmationcb)).performClick();
        settings.onclicksave(null);
        backToMain();

        main.findViewById(1001).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure? \n \nWake PC", shadowOf(dialog).getMessage().toString());
        // Declining must send nothing, checked by the 700 ms quiet window.
        assertTrue(TestSupport.clickIfShowing("No"));
        assertNothingMore();

        main.findViewById(1001).performClick();
        assertTrue(TestSupport.clickIfShowing("Yes"));
        assertArrayEquals(magicPacket(), receive(5000));
        assertNothingMore();
    }

    @Test
    public void badBroadcastShortOrNonHexMacIsToldAndSendsNothing() throws Exception {
        ButtonSettings settings = openButtonSettings();
        makeWol(settings, UNRESOLVABLE, "00:1A:2B:3C:4D:5E");
        settings.onclicksave(null);
        backToMain();
        main.findViewById(1001).performClick();
        // An unresolvable broadcast address must show this error toast.
        TestSupport.waitUntil(() -> "Error Sending Magic Packet, check your settings...".equals(ShadowToast.getTextOfLatestToast()));

        // Two bad MACs in turn: three bytes only, and six bytes with the non-hex G; the button
        // stays in Wake-on-LAN mode between saves, as the checkbox check shows.
        for (String mac : new String[]{"00:1A:2B", "00:1A:2B:3C:4D:5G"}) {
            settings = openButtonSettings();
            assertTrue(((CheckBox) settings.findViewById(R.id.usebuttonforwol)).isChecked());
            type(settings, R.id.PINGIP1, "127.0.0.1");
            type(settings, R.id.COMMAND, mac);
            settings.onclicksave(null);
            backToMain();
            // Clears the earlier identical toast, else the wait would pass at once.
            ShadowToast.reset();
            main.findViewById(1001).performClick();
            TestSupport.waitUntil(() -> "Error Sending Magic Packet, check your settings...".equals(ShadowToast.getTextOfLatestToast()));
            assertNothingMore();
        }
    }

    @Test
    public void blankPortSendsToWolPort9WithOrWithoutConfirmation() throws Exception {
        // A blank port must fall back to 9, so the receiver is rebound there.
        socket.close();
        socket = new DatagramSocket(9, InetAddress.getByName("127.0.0.1"));
        ButtonSettings settings = openButtonSettings();
        makeWol(settings, "127.0.0.1", "001A2B3C4D5E");
        type(settings, R.id.PORT, "");
        settings.onclicksave(null);
        backToMain();
        main.findViewById(1001).performClick();
        assertArrayEquals(magicPacket(), receive(5000));

        settings = openButtonSettings();
        ((CheckBox) settings.findViewById(R.id.askforconfirmationcb)).performClick();
        // Saved with the reopened screen's blank port and confirmation now on, so the confirmed
        // path must reach port 9 too.
        settings.onclicksave(null);
        backToMain();
        main.findViewById(1001).performClick();
        assertTrue(TestSupport.clickIfShowing("Yes"));
        assertArrayEquals(magicPacket(), receive(5000));
    }

    @Test
    public void pingStatusTurnsGreenForHeaderRowAndButtonStatusBar() throws Exception {
        GlobalSettings global = openGlobalSettings();
        ((CheckBox) global.findViewById(R.id.checkBox3)).performClick();
        // Ticking checkBox3 and typing editText3 sets a ping host whose text shows beside icon
        // 600001.
        type(global, R.id.editText3, "127.0.0.1");
        global.closeclicked(null);
        backToMain();

        ButtonSettings settings = openButtonSettings();
        type(settings, R.id.PINGIP1, "127.0.0.1");
        ((Spinner) settings.findViewById(R.id.buttonlabelspinner)).setSelection(3);
        // Label choice 3 with status text Pi is expected to put Pi beside icon 600005.
        type(settings, R.id.statusbartextET, "Pi");
        settings.onclicksave(null);
        backToMain();

        // Header and status texts carry a leading space.
        assertEquals(" 127.0.0.1", headerText(600001));
        assertEquals(" Pi", ((TextView) main.findViewById(500005)).getText().toString());
        // The icon starts orange before any ping answers; then both must turn green for the
        // reachable loopback host.
        assertEquals(R.drawable.orangestatus2, icon(600005));
        TestSupport.waitUntil(() -> icon(600001) == R.drawable.greenstatus2 && icon(600005) == R.drawable.greenstatus2);
    }

    @Test
    public void unresolvedHostStaysOrangeAndDisplayNameShows() throws Exception {
        GlobalSettings global = openGlobalSettings();
        ((CheckBox) global.findViewById(R.id.checkBox3)).performClick();
        type(global, R.id.editText3, UNRESOLVABLE);
        type(global, R.id.host1edDisplayName, "Router");
        ((CheckBox) global.findViewById(R.id.checkBox4)).performClick();
        type(global, R.id.editText4, "127.0.0.1");
        global.closeclicked(null);
        backToMain();

        // A display name replaces the host text in the header.
        assertEquals(" Router", headerText(600001));
        assertEquals(" 127.0.0.1", headerText(600002));
        // Once the reachable host is green, a further second plus idle gives the unresolved host
        // time to update, and it must still be orange.
        TestSupport.waitUntil(() -> icon(600002) == R.drawable.greenstatus2);
        Thread.sleep(1000);
        TestSupport.idle();
        assertEquals(R.drawable.orangestatus2, icon(600001));
    }

    private ButtonSettings openButtonSettings() {
        main.findViewById(1001).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller.pause();
        // Pausing main as the settings screen opens pairs with the resume in backToMain.
        return Robolectric.buildActivity(ButtonSettings.class, intent).setup().get();
    }

    private GlobalSettings openGlobalSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller.pause();
        return Robolectric.buildActivity(GlobalSettings.class, intent).setup().get();
    }

    private void backToMain() {
        controller.resume();
        TestSupport.idle();
    }

    private void makeWol(ButtonSettings settings, String broadcast, String mac) {
        ((CheckBox) settings.findViewById(R.id.usebuttonforwol)).performClick();
        type(settings, R.id.PINGIP1, broadcast);
        type(settings, R.id.PORT, Integer.toString(socket.getLocalPort()));
        type(settings, R.id.COMMAND, mac);
    }

    private String headerText(int iconId) {
        ViewGroup row = (ViewGroup) main.findViewById(iconId).getParent();
        // The text sits as the second child of the icon's parent row.
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    private int icon(int id) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so icons are
        // compared by resource id.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static byte[] magicPacket() {
        // Six 0xFF bytes, then sixteen copies of MAC: i runs 6, 12, ... 96, and 6 + 16 × 6 = 102.
        byte[] packet = new byte[102];
        Arrays.fill(packet, 0, 6, (byte) 0xFF);
        for (int i = 6; i < 102; i += 6) {
            System.arraycopy(MAC, 0, packet, i, 6);
        }
        return packet;
    }

    private byte[] receive(int timeoutMillis) throws Exception {
        socket.setSoTimeout(timeoutMillis);
        // The buffer is larger than the 102 expected bytes and the copy is cut to getLength, so a
        // shorter or longer datagram of up to 512 bytes fails the array comparison.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private void assertNothingMore() throws Exception {
        try {
            // A timeout within 700 ms is the passing case; any datagram arriving fails the test.
            receive(700);
            fail("unexpected packet");
        } catch (SocketTimeoutException expected) {
            // no packet
        }
    }
}
