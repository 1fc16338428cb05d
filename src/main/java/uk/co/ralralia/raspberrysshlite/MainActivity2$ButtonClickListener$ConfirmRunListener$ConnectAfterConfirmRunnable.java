/*
 * Background task started after the user confirms a tap on a button whose type is 2. It uses the
 * one-based button number to read that button's port, IP and command from the activity's lists,
 * then passes them to sendWakeOnLan off the UI thread.
 */
package uk.co.ralralia.raspberrysshlite;

class MainActivity2$ButtonClickListener$ConfirmRunListener$ConnectAfterConfirmRunnable implements Runnable {
    private final MainActivity2$ButtonClickListener$ConfirmRunListener confirmListener;

    MainActivity2$ButtonClickListener$ConfirmRunListener$ConnectAfterConfirmRunnable(MainActivity2$ButtonClickListener$ConfirmRunListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void run() {
        Integer port;
        try {
            port = Integer.parseInt(confirmListener.listener.mainActivity.ports.get(confirmListener.buttonNumber - 1));
        } catch (NumberFormatException e) {
            // Ports are stored as strings, so a blank or non-numeric entry falls back to port 9
            // instead of aborting the send.
            port = 9;
        }
        confirmListener.listener.mainActivity.sendWakeOnLan(confirmListener.listener.mainActivity.pingIps.get(confirmListener.buttonNumber - 1), confirmListener.listener.mainActivity.commands.get(confirmListener.buttonNumber - 1), port);
    }
}
