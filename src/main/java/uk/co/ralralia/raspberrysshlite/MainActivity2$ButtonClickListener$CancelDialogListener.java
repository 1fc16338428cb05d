/*
 * Negative-button handler for the confirmation dialog built by MainActivity2$ButtonClickListener;
 * pressing No only closes the dialog, so no command runs and no activity state changes.
 */
package uk.co.ralralia.raspberrysshlite;

import android.content.DialogInterface;

class MainActivity2$ButtonClickListener$CancelDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity2$ButtonClickListener listener;

    MainActivity2$ButtonClickListener$CancelDialogListener(MainActivity2$ButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog,
                        int which) {
        dialog.dismiss();
        //Dismiss the current dialog

    }
}
