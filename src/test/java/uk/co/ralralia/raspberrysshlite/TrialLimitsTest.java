/*
 * Each test gets its own loopback SSH server whose session listener counts every connection, so
 * the count shows whether a button reached the network at all. Buttons are set up through
 * SaveConfigTest helpers, then clicked, and each trial dialog shown is checked and dismissed.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The limits of the Lite edition once the trial has expired. */
@RunWith(RobolectricTestRunner.class)
public class TrialLimitsTest {

    SshTestServer server;
    /**
     * Atomic because sessionCreated runs on the server's threads while the test reads it on its
     * own.
     */
    final AtomicInteger sessions = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = new SshTestServer("pi", "pw", 0);
        server.server.addSessionListener(new SessionListener() {
            @Override
            public void sessionCreated(Session session) {
                sessions.incrementAndGet();
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        // Stopping frees the port and server threads before the next test.
        server.stop();
    }

    static void assertTrialExpiredShowing(String message) {
        // Clicking the positive button at the end dismisses the dialog, so a later call in the
        // same test fails unless a new one has shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("TRIAL EXPIRED", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void buttonThreeShowsTrialExpiredAndRunsNothing() throws Exception {
        ActivityController<MainActivity2> controller = SaveConfigTest.openMain();
        MainActivity2 main = controller.get();
        String blurb = main.getString(R.string.liteversionblurbaftertrial);
        // One add per extra button: two here so that button 3, view 1003, exists; one below for
        // button 2.
        SaveConfigTest.menu(main, R.id.action_addbutton);
        SaveConfigTest.menu(main, R.id.action_addbutton);
        SaveConfigTest.setUpButton(controller, 3, server.port(), false);

        main.findViewById(1003).performClick();
        assertTrialExpiredShowing(blurb);

        // The same button saved again with the flag set; a Yes prompt, if one shows, is accepted
        // so the expiry check comes after it.
        SaveConfigTest.setUpButton(controller, 3, server.port(), true);
        main.findViewById(1003).performClick();
        TestSupport.clickIfShowing("Yes");
        assertTrialExpiredShowing(blurb);

        // Gives any background connection time to reach the server; zero sessions means nothing
        // was sent.
        Thread.sleep(1500);
        TestSupport.idle();
        assertEquals(0, sessions.get());
    }

    @Test
    public void buttonTwoStillRuns() throws Exception {
        ActivityController<MainActivity2> controller = SaveConfigTest.openMain();
        SaveConfigTest.menu(controller.get(), R.id.action_addbutton);
        SaveConfigTest.setUpButton(controller, 2, server.port(), false);

        controller.get().findViewById(1002).performClick();
        // One session is enough; without one, waitUntil fails after 20 s.
        TestSupport.waitUntil(() -> sessions.get() > 0);
    }

    @Test
    public void loadConfigAndDrawerNamesShowTrialDialogOnLaterStarts() {
        MainActivity2 first = SaveConfigTest.openMain().get();
        SaveConfigTest.saveConfig(first, "home");

        // A second main screen stands for a later start after a config named home was saved.
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        TestSupport.idle();
        String blurb = main.getString(R.string.liteversionblurbaftertrial);
        SaveConfigTest.menu(main, R.id.action_loadsettings);
        assertTrialExpiredShowing(blurb);

        // MenuBuilder.performItemAction fires the drawer item as a tap would; item 0 is first
        // checked to be the saved home entry.
        MenuBuilder menu = (MenuBuilder) ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        MenuItem home = menu.getItem(0);
        assertEquals("home", home.getTitle().toString());
        menu.performItemAction(home, 0);
        TestSupport.idle();
        assertTrialExpiredShowing(blurb);
    }
}
