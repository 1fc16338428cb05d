/*
 * Positive-button handler for the confirmation dialog. Once the user accepts, it repeats the
 * dispatch that MainActivity2$ButtonClickListener performs for taps that need no confirmation:
 * buttons above 2 pass through the trial check, then either a wake thread or an SSH thread starts.
 * The two Runnables read listener and buttonNumber back from this object, which is why those
 * fields are package-visible.
 */
package uk.co.ralralia.raspberrysshlite;

import android.content.DialogInterface;

class MainActivity2$ButtonClickListener$ConfirmRunListener implements DialogInterface.OnClickListener {
    final MainActivity2$ButtonClickListener listener;
    final Integer buttonNumber;
    /**
     * The clicked view's id, kept only to derive the progress bar id.
     */
    private final int buttonId;

    MainActivity2$ButtonClickListener$ConfirmRunListener(MainActivity2$ButtonClickListener listener, Integer buttonNumber, int buttonId) {
        this.listener = listener;
        this.buttonNumber = buttonNumber;
        this.buttonId = buttonId;
    }

    @Override
    public void onClick(DialogInterface dialog,
                        int which) {
        dialog.dismiss();//Dismiss the current dialog
        // Buttons 1 and 2 always run; when trialActive is false, any higher button only shows the
        // trial dialog.
        if(!listener.mainActivity.trialActive && buttonNumber > 2){
            listener.mainActivity.showTrialDialog();
        }
        else {
            if (listener.mainActivity.buttonTypes.get(buttonNumber - 1) == 2) {
                Thread wakethread = new Thread(new MainActivity2$ButtonClickListener$ConfirmRunListener$ConnectAfterConfirmRunnable(this));
                wakethread.start();
            } else {
                Integer port;
                try {
                    if (!listener.mainActivity.overrideMode) {
                        port = Integer.parseInt(listener.mainActivity.ports.get(buttonNumber - 1));
                    } else {
                        port = Integer.parseInt(listener.mainActivity.ports.get(0));
                    }
                } catch (NumberFormatException e) {
                    // A port that fails to parse falls back to 22; in override mode the first
                    // button's port is used for every button.
                    port = 22;
                }
                // Must be set before the Runnable is constructed, because its constructor copies
                // this field; e.g. view id 1003 gives progress bar id 3003.
                listener.mainActivity.progressBarId = buttonId + 2000;
                Thread sshthread = new Thread(new MainActivity2$ButtonClickListener$ConfirmRunListener$StartSessionAfterConfirmRunnable(this, port));
                sshthread.start();
            }
        }
    }
}
