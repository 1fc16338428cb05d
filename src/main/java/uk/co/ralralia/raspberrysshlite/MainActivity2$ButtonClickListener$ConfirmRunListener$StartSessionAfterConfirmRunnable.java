/*
 * Background task started after a confirmed tap on an SSH-type button. It pulls the connection
 * settings and command from MainActivity2's parallel lists and calls runSshCommand off the UI
 * thread. The caller parses the port and passes it in, and the progress bar id is copied when the
 * task is built.
 */
package uk.co.ralralia.raspberrysshlite;

class MainActivity2$ButtonClickListener$ConfirmRunListener$StartSessionAfterConfirmRunnable implements Runnable {
    private final MainActivity2$ButtonClickListener$ConfirmRunListener confirmListener;
    private final Integer port;
    private final Integer progressBarId;

    MainActivity2$ButtonClickListener$ConfirmRunListener$StartSessionAfterConfirmRunnable(MainActivity2$ButtonClickListener$ConfirmRunListener confirmListener, Integer port) {
        this.confirmListener = confirmListener;
        this.port = port;
        // Copying progressBarId here, on the UI thread, keeps this task tied to its own button
        // even if another tap overwrites the activity's shared field before run() executes.
        this.progressBarId = confirmListener.listener.mainActivity.progressBarId;
    }

    @Override
    public void run() {
        // In override mode every button uses the host, username, password, key flag and key path
        // at index 0, while the command and output flag still come from the tapped button; e.g.
        // button 3 sends commands.get(2) to pingIps.get(0).
        if(confirmListener.listener.mainActivity.overrideMode){
            confirmListener.listener.mainActivity.runSshCommand(confirmListener.listener.mainActivity.pingIps.get(0),port,confirmListener.listener.mainActivity.usernames.get(0),confirmListener.listener.mainActivity.passwords.get(0),confirmListener.listener.mainActivity.useSshKeyFlags.get(0),confirmListener.listener.mainActivity.rsaKeyPaths.get(0),confirmListener.listener.mainActivity.commands.get(confirmListener.buttonNumber - 1),confirmListener.listener.mainActivity.showOutputFlags.get(confirmListener.buttonNumber - 1), progressBarId);
        } else {
            // Otherwise every value comes from index buttonNumber - 1, so each list must hold at
            // least that many entries or get throws IndexOutOfBoundsException.
            confirmListener.listener.mainActivity.runSshCommand(confirmListener.listener.mainActivity.pingIps.get(confirmListener.buttonNumber - 1),port,confirmListener.listener.mainActivity.usernames.get(confirmListener.buttonNumber - 1),confirmListener.listener.mainActivity.passwords.get(confirmListener.buttonNumber - 1),confirmListener.listener.mainActivity.useSshKeyFlags.get(confirmListener.buttonNumber - 1),confirmListener.listener.mainActivity.rsaKeyPaths.get(confirmListener.buttonNumber - 1),confirmListener.listener.mainActivity.commands.get(confirmListener.buttonNumber - 1),confirmListener.listener.mainActivity.showOutputFlags.get(confirmListener.buttonNumber - 1), progressBarId);
        }
    }
}
