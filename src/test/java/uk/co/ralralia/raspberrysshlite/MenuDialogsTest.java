/*
 * Checks the dialogs and toasts that the main screen's menu produces: the Help and FAQ dialogs,
 * the one-time rating prompt and the Update Widgets action. showingTitle reads whichever alert
 * dialog is newest and still showing, so each check follows the action that should open it. The
 * widget test places a widget through Robolectric's widget manager and runs its configure
 * activity. It then edits button 1, so that the update can be seen in the widget's view.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, FAQ, the rate dialog and Update Widgets. */
@RunWith(RobolectricTestRunner.class)
public class MenuDialogsTest {

    /**
     * Returns an empty string when no alert is showing, so a dismissed or never-opened dialog
     * compares unequal to any title instead of throwing.
     */
    private static String showingTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : "";
    }

    @Test
    public void helpAndFaqOpenFromTheMenu() {
        TestSupport.firstStart("master1");
        MainActivity2 main = TestSupport.openMain().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_showhelp));
        assertEquals("Help", showingTitle());
        // Help is closed first, so the FAQ title is read from a new dialog and not from the Help
        // dialog still on top.
        TestSupport.clickIfShowing("OK");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_showfaq));
        assertEquals("FAQs", showingTitle());
    }

    @Test
    public void rateDialogShowsOnThe25thStartAndNeverAgain() {
        TestSupport.firstStart("master1");
        ActivityController<MainActivity2> main = TestSupport.openMain();
        // openMain counts as start 2 and each pause/resume as one more start, so the loop covers
        // starts 2 to 30. It expects the prompt only at 25, checking both that it appears there
        // and that it never returns on starts 26 to 30.
        for (int start = 2; start <= 30; start++) {
            if (start > 2) {
                main.pause().resume();
            }
            boolean rate = showingTitle().equals("Please Rate!");
            assertEquals("start " + start, start == 25, rate);
            if (rate) {
                // Dismissing stops the rate dialog from being read as still showing on the next
                // start.
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
        }
        main.pause();
    }

    @Test
    public void updateWidgetsSaysNoWidgetsThenUpdatesAPlacedOne() {
        TestSupport.firstStart("master1");
        ActivityController<MainActivity2> main = TestSupport.openMain();
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_updatewidgets));
        // With no widget placed, the action only shows a toast, which is why this check must run
        // before createWidget.
        assertEquals("No Widgets to Update", ShadowToast.getTextOfLatestToast());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Creates a widget instance for the app's provider and layout and returns its id, which
        // the configure activity receives through EXTRA_APPWIDGET_ID.
        int widgetId = widgets.createWidget(RaspSSHWidget.class, R.layout.rasp_sshwidget);
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RaspSSHWidgetConfigureActivity config =
                Robolectric.buildActivity(RaspSSHWidgetConfigureActivity.class, configure).setup().get();
        // The test later reads button 1's label from this widget, so this add click is what ties
        // the widget to that button.
        config.findViewById(R.id.add_button).performClick();

        ButtonSettings button = TestSupport.buttonSettings(main.get(), 1);
        TestSupport.type(button, R.id.BTNTEXT, "Lamp");
        ((Spinner) button.findViewById(R.id.colorspinner)).setSelection(1);
        // Saving button 1 with the text Lamp and the second colour gives the update something
        // visible to push.
        button.onclicksave(null);
        main.pause().resume();

        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_updatewidgets));
        assertEquals("Widgets Updated", ShadowToast.getTextOfLatestToast());
        // getViewFor returns the view that was last applied for the widget, so the label check
        // proves that Update Widgets pushed the saved text.
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Lamp", ((TextView) widget.findViewById(R.id.widgetbutton)).getText().toString());
        main.pause();
    }
}
