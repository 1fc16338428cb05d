/*
 * Click handler shared by the activity's command buttons. In multi-delete mode a tap toggles the
 * button's membership in selectedButtonIds and tints or clears its background. Otherwise the
 * button number is derived from the view id, and the tap either opens a Yes/No confirmation dialog
 * or, after the trial check, starts a wake or SSH thread. Network work always runs on a new Thread
 * whose Runnable reads the activity's lists back through this object's mainActivity field.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.Button;

class MainActivity2$ButtonClickListener implements View.OnClickListener {

    final MainActivity2 mainActivity;

    MainActivity2$ButtonClickListener(MainActivity2 mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        if (mainActivity.multiDeleteMode) {
            int id = v.getId();
            Button thisButton = mainActivity.findViewById(id);
            if (mainActivity.selectedButtonIds.contains(id)) {
                // indexOf is passed so that remove(int) drops the entry at that position; passing
                // the int id directly would be taken as an index, not as a value.
                mainActivity.selectedButtonIds.remove(mainActivity.selectedButtonIds.indexOf(id));
                thisButton.getBackground().clearColorFilter();
            } else {
                // Refuses a selection that would mark every button; e.g. with numberOfButtons 4
                // and three already selected, the fourth tap only shows a toast.
                if ((mainActivity.selectedButtonIds.size() + 1) == mainActivity.numberOfButtons) {
                    mainActivity.showToast("You can't delete the last button!");
                } else {
                    mainActivity.selectedButtonIds.add(id);
                    int tintColor = 0xffff0000;
                    // Mode SRC replaces the background's pixels with the tint colour, marking the
                    // button as selected until clearColorFilter runs.
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC);
                    thisButton.getBackground().setColorFilter(colorFilter);
                }

            }
        } else {
            try {
                int id = v.getId();
                // Button view ids hold the one-based button number in their last three digits;
                // e.g. id 1003 gives button 3 and list index 2.
                final Integer buttonNumber = id % 1000;
                if (mainActivity.askConfirmationFlags.get(buttonNumber - 1)) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
                    alert.setTitle(R.string.app_name);
                    alert.setMessage("Are you sure? \n \n" + mainActivity.buttonLabels.get(buttonNumber - 1));
                    alert.setIcon(R.drawable.actionbaricon);
                    // The view id is passed along so the confirmed path can derive the same
                    // progress bar id.
                    alert.setPositiveButton("Yes", new MainActivity2$ButtonClickListener$ConfirmRunListener(this, buttonNumber, id));
                    alert.setNegativeButton("No", new MainActivity2$ButtonClickListener$CancelDialogListener(this));
                    alert.create().show();
                } else {
                    if(!mainActivity.trialActive && buttonNumber > 2){
                        mainActivity.showTrialDialog();
                    }
                    else {
                        if (mainActivity.buttonTypes.get(buttonNumber - 1) == 2) {
                            Thread wakethread = new Thread(new MainActivity2$ButtonClickListener$ConnectRunnable(this, buttonNumber));
                            wakethread.start();
                        } else {
                            Integer port;
                            try {
                                if (!mainActivity.overrideMode) {
                                    port = Integer.parseInt(mainActivity.ports.get(buttonNumber - 1));
                                } else {
                                    port = Integer.parseInt(mainActivity.ports.get(0));
                                }
                            } catch (NumberFormatException e) {
                                port = 22;
                            }
                            // Set before constructing the Runnable, which copies it; e.g. id 1003
                            // gives 3003.
                            mainActivity.progressBarId = id + 2000;
                            Thread sshthread = new Thread(new MainActivity2$ButtonClickListener$StartSessionRunnable(this, port, buttonNumber));
                            sshthread.start();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in this path, such as a list shorter than the button number, ends
                // here as a toast; exceptions thrown later on the worker threads are not caught
                // here.
                mainActivity.showToast("Error 34263 " + e);
            }
        }
    }
}
