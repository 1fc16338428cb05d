/*
 * Warns, in a plain-text dialog whose OK button only closes it, that settings came from an older
 * save file. It checks no files itself, so the caller decides when the warning applies and whether
 * it repeats.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class OldSaveFileDialog{

    private Activity activity;

    public OldSaveFileDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does not block; it returns before the user reacts.
     */
    public void showOldSaveWarning() {
        new AlertDialog.Builder(activity).setTitle("Old Save File Detected!").setMessage("The app detected that your settings were loaded from a save file created with an older version of Raspberry SSH. Although your settings were loaded correctly we recommend that you re-save them to a new save file and delete the old one to take advantage of new app features and new crypto standards for your passwords!")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
