/*
 * Shows a short plain-text tips dialog whose OK button only closes it; nothing is stored, so the
 * caller decides whether it appears once.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class FirstUseTipsDialog {

    private Activity activity;

    public FirstUseTipsDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Paragraphs are separated with \n\n because this message is not HTML.
     */
    public void showFirstUseTips() {
        new AlertDialog.Builder(activity).setTitle("First Use Tips").setMessage("To add more buttons choose “Add Button” from the main menu.\n\nLong press any of the buttons to access the settings for that button.\n\nDebug messages are shown by default - turn them on and off if you want via “App Settings”.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
